/*
 * Lays out every adapter item side by side in one row, each at its own width and the full view
 * height, shifted left by a scroll offset. Data changes, selection and gestures only update fields
 * and call requestLayout. onLayout then rebuilds children when marked dirty, measures them, clamps
 * the offset between zero and the overflow width, and positions them. Drags change the offset
 * directly. Flings run a Scroller, which onLayout reads and keeps re-posting layout for until it
 * finishes. Taps and long presses map the touch x to a child and report it to the item listeners.
 */
package com.milelia.roadrecorder.control;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向列表：子项从左到右排列（各自的宽度，列表的高度），可拖动、快速滑动，
 * 点击和长按子项时回调对应的监听
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Pixels scrolled from the left edge. Each layout clamps it to 0..mMaxOffsetX.
     */
    private int mOffsetX = 0;
    private int mMaxOffsetX = 0;
    /**
     * Position to scroll to at the next layout, or -1 for none. It is cleared only once applied.
     */
    private int mNextSelection = -1;
    private boolean mDataChanged = false;
    private Scroller mScroller;
    private GestureDetector mGestureDetector;

    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private Runnable mRequestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, mOnGesture);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Forces children to be rebuilt from the new adapter on the next layout.
        mDataObserver.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        mNextSelection = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        int height = bottom - top;
        if (mDataChanged) {
            mDataChanged = false;
            View[] oldChildren = new View[getChildCount()];
            for (int i = 0; i < oldChildren.length; ++i) {
                oldChildren[i] = getChildAt(i);
            }
            removeAllViewsInLayout();
            for (int i = 0; i < mAdapter.getCount(); ++i) {
                // Old children are offered back by index as convertView, so item i may reuse the
                // view previously at i.
                View child = mAdapter.getView(i, i < oldChildren.length ? oldChildren[i] : null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Items without params get their own width and the full list height.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
            }
        }

        int totalWidth = 0;
        int selectionLeft = -1;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            // A fixed width in the params is used exactly. WRAP_CONTENT or MATCH_PARENT, being
            // negative constants, let the child choose its width.
            int widthSpec = child.getLayoutParams().width >= 0
                    ? MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            if (i == mNextSelection) {
                selectionLeft = totalWidth;
            }
            totalWidth += child.getMeasuredWidth();
        }
        // For example, children totalling 900 px in a 600 px view allow offsets up to 300. Content
        // narrower than the view gives 0, so it cannot scroll.
        mMaxOffsetX = Math.max(0, totalWidth - (right - left));

        // Advances a running fling and takes its current x as the offset.
        if (mScroller.computeScrollOffset()) {
            mOffsetX = mScroller.getCurrX();
        }
        // A pending selection overrides the fling and puts its item at the left edge, subject to
        // the clamp below. A position with no child leaves selectionLeft at -1, so it keeps
        // waiting.
        if (selectionLeft >= 0) {
            mOffsetX = selectionLeft;
            mNextSelection = -1;
        }
        mOffsetX = Math.max(0, Math.min(mOffsetX, mMaxOffsetX));

        // Children start at minus the offset, so an offset of 300 places the first item 300 px
        // left of the view.
        int childLeft = -mOffsetX;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), height);
            childLeft += child.getMeasuredWidth();
        }
        // While the fling runs, each layout schedules another, moving the items step by step.
        if (!mScroller.isFinished()) {
            post(mRequestLayoutRunnable);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is taken from the children, so items receive no touches. Clicks arrive only
        // through the gesture listener.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /** 触点所在子项的位置，没有时为-1 */
    private int getPositionAt(MotionEvent e) {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            // The bounds are already shifted by the offset, so the touch x is compared in view
            // coordinates.
            if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                return i;
            }
        }
        return -1;
    }

    private GestureDetector.SimpleOnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Touching stops a running fling so a drag continues from where it stopped.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A positive distanceX, from a finger moving left, increases the offset, and the next
            // layout clamps it.
            mOffsetX += (int) distanceX;
            requestLayout();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is negated because a leftward swipe has negative velocity but must increase
            // the offset. The fling is bounded to 0..mMaxOffsetX.
            mScroller.fling(mOffsetX, 0, (int) -velocityX, 0, 0, mMaxOffsetX, 0, 0);
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int position = getPositionAt(e);
            if (position >= 0) {
                // performItemClick forwards to the item click listener, if one is set.
                performItemClick(getChildAt(position), position, mAdapter.getItemId(position));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int position = getPositionAt(e);
            if (position >= 0 && getOnItemLongClickListener() != null) {
                getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(position),
                        position, mAdapter.getItemId(position));
            }
        }
    };
}
