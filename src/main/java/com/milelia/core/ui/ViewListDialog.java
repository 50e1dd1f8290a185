/*
 * Specialises the base dialog by putting a ListView, inflated from its own layout, into the
 * content frame, and adds setters for the list's adapter, item clicks, size and selection. The
 * overrides of the base setters only call super and narrow the return type, so a chain started on
 * this class keeps its list methods. SimpleHelper builds a text-and-image SimpleAdapter over a
 * list of maps and installs it on the same ListView.
 */
package com.milelia.core.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.milelia.roadrecorder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewListDialog extends ViewBaseDialog {
    private ListView mListView;
    
    public ViewListDialog(Activity owner) {
        super(owner);
        
        // Inflating with a null parent drops the layout_ attributes of the root view, so it gets
        // the frame's default layout params when added.
        View view = getLayoutInflater().inflate(R.layout.navi_dialog_listview, null);
        mListView = (ListView) view.findViewById(R.id.list_view);
        // mListView is assigned before this call, and setContent replaces anything already in the
        // frame.
        setContent(view);
    }
    
    public ViewListDialog setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
        return this;
    }
    
    public ViewListDialog setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
        return this;
    }
    
    public ViewListDialog setListWidth(int width) {
        ViewGroup.LayoutParams lp = mListView.getLayoutParams();
        // The ListView's params come from its parent in the inflated layout; only the width
        // changes.
        lp.width = width;
        mListView.setLayoutParams(lp);
        return this;
    }
    
    public ViewListDialog setListHeight(int height) {
        ViewGroup.LayoutParams lp = mListView.getLayoutParams();
        lp.height = height;
        mListView.setLayoutParams(lp);
        return this;
    }
    
    public ViewListDialog setListSelection(int position) {
        // Positions the list at this item; in touch mode the item is not shown as selected.
        mListView.setSelection(position);
        return this;
    }

    ////// make SimpleHelper //////
    public class SimpleHelper {
        private static final String TEXT = "text";
        private static final String IMAGE = "image";
        private List<Map<String, Object>> mDataMapList;
        private SimpleAdapter mDataAdapter;

        /**
         * An inner, non-static class, so it is created through a dialog instance as dialog.new
         * SimpleHelper(); its constructor replaces any adapter already set on the list.
         */
        public SimpleHelper() {
            mDataMapList = new ArrayList<Map<String, Object>>();
            // SimpleAdapter pairs keys and ids by position: TEXT feeds text_view and IMAGE feeds
            // image_view in each row of list_item.
            mDataAdapter = new SimpleAdapter(getContext(),
                    mDataMapList,
                    R.layout.list_item,
                    new String[] {TEXT, IMAGE},
                    new int[] {R.id.text_view, R.id.image_view});
            mListView.setAdapter(mDataAdapter);
        }

        /**
         * An image of 0 is treated as no image and leaves the IMAGE key out of that row's map.
         * Rows are appended to the adapter's backing list, so they show only after
         * notifyDataSetChanged.
         */
        public void addData(String text, int image) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(TEXT, text);
            if (image != 0) {
                map.put(IMAGE, image);
            }
            mDataMapList.add(map);
        }

        public void clearData() {
            // Empties the same list the adapter reads; call notifyDataSetChanged afterwards to
            // refresh the rows.
            mDataMapList.clear();
        }

        public void notifyDataSetChanged() {
            mDataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each override here delegates to the base setter and returns this typed as ViewListDialog.
     */
    @Override
    public ViewListDialog setTitleText(String title) {
        super.setTitleText(title);
        return this;
    }

    @Override
    public ViewListDialog setTitleText(int resId) {
        super.setTitleText(resId);
    
        return this;
    }

    @Override
    public ViewListDialog setFirstBtnText(String text) {
        super.setFirstBtnText(text);
    
        return this;
    }

    @Override
    public ViewListDialog setFirstBtnText(int resId) {
        super.setFirstBtnText(resId);
        return this;
    }

    @Override
    public ViewListDialog setSecondBtnText(String text) {
        super.setSecondBtnText(text);
        return this;
    }

    @Override
    public ViewListDialog setSecondBtnText(int resId) {
        super.setSecondBtnText(resId);
    
        return this;
    }

    @Override
    public ViewListDialog setContent(View view) {
        super.setContent(view);
        return this;
    }

    @Override
    public ViewListDialog setOnFirstBtnClickListener(OnNaviClickListener listener) {
        super.setOnFirstBtnClickListener(listener);	
        return this;
    }

    @Override
    public ViewListDialog setOnSecondBtnClickListener(OnNaviClickListener listener) {
        super.setOnSecondBtnClickListener(listener);
        return this;
    }

    @Override
    public ViewListDialog setContentWidth(int width) {
        super.setContentWidth(width);
    
        return this;
    }

    @Override
    public ViewListDialog setContentHeight(int height) {
        super.setContentHeight(height);
        return this;
    }

    @Override
    public ViewListDialog setFirstBtnEnabled(boolean enabled) {
    	super.setFirstBtnEnabled(enabled);
    	return this;
    }

    @Override
    public ViewListDialog setSecondBtnEnabled(boolean enabled) {
    	super.setSecondBtnEnabled(enabled);
	return this;
    }

    @Override
    public ViewListDialog enableBackKey(boolean enabled) {
        super.enableBackKey(enabled);
        return this;
    }
    
    
}
