/*
 * Supplies rows for a list of recorded videos, each showing a thumbnail, the recording time and
 * the video length. The adapter keeps its own copy of the records, which updateListData replaces
 * as a whole. It also keeps a thumbnail size in pixels derived from the screen orientation.
 * updateOrientationChagnge recomputes that size and redraws, and updateListData goes through it so
 * new data is drawn at the current size. Thumbnails come from an AsyncImageLoader: a cached bitmap
 * is set during binding, otherwise the loader's callback sets it later on the main thread.
 */
package com.milelia.roadrecorder.control;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelia.core.model.ModelConst;
import com.milelia.core.model.ModelRecordInfo;
import com.milelia.core.util.UtilRoadRecorder;
import com.milelia.roadrecorder.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ListAdapter extends BaseAdapter {
    /**
     * Filled by copying, so later changes to the caller's list do not show until updateListData is
     * called again.
     */
    private ArrayList<ModelRecordInfo> mList = new ArrayList<>();

    private Activity mActivity;

    private int mImageWidth = 0;
    private int mImageHeight = 0;

    /**
     * Seeded from the activity's configuration in the constructor; the pixel sizes stay zero until
     * updateOrientationChagnge runs, which updateListData does.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Thumbnail sizes in dp for each orientation, turned into pixels through dip2px.
     */
    private static final int PORTRAIT_WIDTH = 370;
    private static final int PORTRAIT_HEIGHT = 125;
    private static final int LANDSCAPE_WIDTH = 247;
    private static final int LANDSCAPE_HEIGHT = 157;
    private AsyncImageLoader mImageLoader = null;

    public ListAdapter(Activity activity) {
        mActivity = activity;
        mOrientation = mActivity.getResources().getConfiguration().orientation;
        mImageLoader = new AsyncImageLoader(activity);
    }

    public void updateListData(ArrayList<ModelRecordInfo> list) {
        mList.clear();
        mList.addAll(list);
        updateOrientationChagnge(mOrientation);
    }

    // 将dp 单位，转成px
    public int dip2px(Context context, int dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5, 125 dp gives
        // 187.5 + 0.5 = 188 px.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 重要：重新计算图标大小
     */
    public void updateOrientationChagnge(int orientation) {
        mOrientation = orientation;
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mImageWidth = dip2px(mActivity, PORTRAIT_WIDTH);
            mImageHeight = dip2px(mActivity, PORTRAIT_HEIGHT);
        } else {
            mImageWidth = dip2px(mActivity, LANDSCAPE_WIDTH);
            mImageHeight = dip2px(mActivity, LANDSCAPE_HEIGHT);
        }

        // Makes the list rebind its rows, which applies the new size through the layout params set
        // in getView.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ((mList != null) ? mList.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cv = null;
        ModelRecordInfo userItem = null;
        // A position past the end of the list leaves the item null, and getView then returns null.
        if (position < mList.size()) {
            userItem = mList.get(position);
        }
        if (null != mActivity) {
            if (null != userItem) {
                ViewHolder vh = null;
                // Inflates a row and caches its child views in a ViewHolder tag only when no
                // recycled view is given; a recycled row reuses its tag.
                if (null == convertView) {
                    cv = mActivity.getLayoutInflater().inflate(R.layout.horizontal_list_item, null);
                    vh = new ViewHolder();
                    vh.mBriefImageView = (ImageView) cv.findViewById(R.id.brief_imageview);
                    vh.mTimeTextView = (TextView) cv.findViewById(R.id.time_textview);
                    vh.mLengthTextView = (TextView) cv.findViewById(R.id.length_textview);

                    cv.setTag(vh);
                } else {
                    cv = convertView;
                    vh = (ViewHolder) convertView.getTag();
                }
                try {
                    // Returns a cached bitmap or null; on null, the callback later sets the
                    // finished thumbnail on this ImageView.
                    Bitmap bitmap = mImageLoader.loadImage(vh.mBriefImageView, userItem.mVideoFilePath, mImageWidth,
                            mImageHeight, new AsyncImageLoader.ImageCallBack() {

                                @Override
                                public void setImage(ImageView v, Bitmap result) {
                                    v.setImageBitmap(result);
                                }
                            });
                    if (bitmap != null) {
                        vh.mBriefImageView.setImageBitmap(bitmap);
                    }
                    // Set on every bind so recycled rows also take the current orientation's size.
                    vh.mBriefImageView.setLayoutParams(new RelativeLayout.LayoutParams(mImageWidth, mImageHeight));
                    String lengthText = "";
                    // Only a positive length is formatted; zero or a negative value shows a fixed
                    // placeholder text.
                    if (userItem.mVideoLength > 0) {
                        lengthText = UtilRoadRecorder.getFormatTimeWitchSeconds(userItem.mVideoLength);
                    } else {
                        lengthText = "长度未知";
                    }
                    vh.mLengthTextView.setText(lengthText);
                    // Formats the record date with the shared list pattern in the device's default
                    // locale.
                    String timeText = new SimpleDateFormat(ModelConst.LIST_ITEM_TIME_FOMART_STRING, Locale.getDefault())
                            .format(userItem.mDate);
                    vh.mTimeTextView.setText(timeText);
                } catch (Exception e) {

                }
            }
        }
        return cv;
    }

    private class ViewHolder {
        public ImageView mBriefImageView;
        public TextView mTimeTextView;
        public TextView mLengthTextView;
    }
}
