/*
 * Supplies a horizontal row of four setting cards: the maximum length of one recording, the
 * maximum storage, the recycle setting and a fourth entry. The card count and titles come from
 * mNameId. Each position's value is read from UtilPreferenceHelper on every getView, so rebinding
 * after a preference change shows the new value. The switch on position decides which of the value
 * text, status label, icon and left-margin view are visible. Each case sets all four, because a
 * recycled card may still carry another position's state.
 */
package com.milelia.roadrecorder.control;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelia.core.model.ModelConst;
import com.milelia.core.util.UtilPreferenceHelper;
import com.milelia.core.util.UtilRoadRecorder;
import com.milelia.roadrecorder.R;

public class SettingHorizontalAdapter extends BaseAdapter {
    private Activity mActivity;

    /**
     * Array order fixes the position-to-setting mapping used by the switch in getView, so a new
     * title needs a matching case there.
     */
    private static final int[] mNameId = { R.string.record_record_once_max_length, R.string.record_record_max_storage,
            R.string.record_recycle_record, R.string.record_more };

    public SettingHorizontalAdapter(Activity activity) {
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mNameId.length;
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
        if (null != mActivity) {
            ViewHolder vh = null;
            // Inflates a card and caches its child views in a ViewHolder tag only when no recycled
            // view is given.
            if (null == convertView) {
                cv = mActivity.getLayoutInflater().inflate(R.layout.setting_horizontal_list_item, null);
                vh = new ViewHolder();
                vh.mItemLayout = (RelativeLayout) cv.findViewById(R.id.item_layout);
                vh.mInfoImageView = (ImageView) cv.findViewById(R.id.item_image);
                vh.mNameTextView = (TextView) cv.findViewById(R.id.item_name);
                vh.mValueTextView = (TextView) cv.findViewById(R.id.item_value);
                vh.mStatusTextView = (TextView) cv.findViewById(R.id.item_status);
                vh.mLeftMargin = cv.findViewById(R.id.left_margin);
                cv.setTag(vh);
            } else {
                cv = convertView;
                vh = (ViewHolder) convertView.getTag();
            }
            if (position < mNameId.length) {
                vh.mNameTextView.setText(mActivity.getResources().getString(mNameId[position]));
            }
            switch (position) {
            case 0:
                // The stored value is shown as a whole number followed by a unit suffix, falling
                // back to the default constant when unset.
                int maxRecordTime = UtilPreferenceHelper.getInstance(mActivity).getInt(
                        ModelConst.KEY_RECORD_ONCE_MAX_LENGTH, ModelConst.DEFAULT_RECORD_ONCE_MAX_LENGTH);
                vh.mValueTextView.setText(String.valueOf(maxRecordTime) + "分钟");
                vh.mValueTextView.setVisibility(View.VISIBLE);
                vh.mStatusTextView.setVisibility(View.INVISIBLE);
                vh.mInfoImageView.setVisibility(View.INVISIBLE);

                // Only the first card shows the left-margin view; every other case hides it with
                // GONE so it takes no space.
                vh.mLeftMargin.setVisibility(View.VISIBLE);

                break;
            case 1:
                int maxRecordSize = UtilPreferenceHelper.getInstance(mActivity).getInt(
                        ModelConst.KEY_RECORD_MAX_STORAGE, ModelConst.DEFAULT_MAX_STORAGE);
                // The preference holds a count that is scaled by ModelConst.SIZE_MB before
                // FormatFileSize turns it into display text.
                vh.mValueTextView.setText(UtilRoadRecorder.FormatFileSize(maxRecordSize * ModelConst.SIZE_MB));
                vh.mValueTextView.setVisibility(View.VISIBLE);
                vh.mStatusTextView.setVisibility(View.INVISIBLE);
                vh.mInfoImageView.setVisibility(View.INVISIBLE);

                vh.mLeftMargin.setVisibility(View.GONE);
                break;
            case 2:
                // An unset preference counts as enabled.
                boolean recycleEnable = UtilPreferenceHelper.getInstance(mActivity).getBoolean(
                        ModelConst.KEY_RECYCLE_RECORD, true);
                vh.mValueTextView.setVisibility(View.INVISIBLE);
                vh.mStatusTextView.setVisibility(View.VISIBLE);
                vh.mInfoImageView.setVisibility(View.VISIBLE);
                // The on or off state picks both the status text and one of two opaque background
                // colours.
                vh.mStatusTextView.setText((recycleEnable ? R.string.record_recycle_record_on
                        : R.string.record_recycle_record_off));
                vh.mStatusTextView.setBackgroundColor(recycleEnable ? 0xFF00FF00 : 0xFFFF0000);
                vh.mLeftMargin.setVisibility(View.GONE);
                break;

            case 3:
                vh.mValueTextView.setText("...");
                vh.mValueTextView.setVisibility(View.VISIBLE);

                vh.mStatusTextView.setVisibility(View.INVISIBLE);

                vh.mInfoImageView.setVisibility(View.INVISIBLE);
                vh.mStatusTextView.setVisibility(View.GONE);
                vh.mLeftMargin.setVisibility(View.GONE);
                break;
            }
            // The background selector is reapplied on every bind, whether the card is new or
            // recycled.
            vh.mItemLayout.setBackgroundResource(R.drawable.common_card_selector);
        }
        return cv;
    }

    private class ViewHolder {
        public RelativeLayout mItemLayout;
        public ImageView mInfoImageView;
        public TextView mNameTextView;
        public TextView mValueTextView;
        public TextView mStatusTextView;
        public View mLeftMargin;
    }
}
