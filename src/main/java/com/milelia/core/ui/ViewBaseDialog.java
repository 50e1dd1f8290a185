/*
 * Builds a dialog from one layout holding a title bar, a content frame and up to two text buttons,
 * all hidden at first. Setters return this so calls can be chained, and each button-text setter
 * records whether that button has text and then calls setBtnVisible to recompute which buttons
 * show. A button click runs its optional OnNaviClickListener and then dismisses the dialog, unless
 * setSecondBtnClickDismissless has replaced the second button's handler.
 */
package com.milelia.core.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milelia.roadrecorder.R;

public class ViewBaseDialog extends Dialog {
    
    private FrameLayout mContent;
    private TextView mFirstBtn;
    private TextView mSecondBtn;
    private TextView mTitleBar;
    private LinearLayout mLeftDiv;
    private LinearLayout mRightDiv;
    
    private OnNaviClickListener mOnFirstBtnClickListener;
    private OnNaviClickListener mOnSecondBtnClickListener;
    
    /**
     * Whether each button currently has non-null text; setBtnVisible reads both.
     */
    private boolean mFirstHasText;
    private boolean mSecondHasText;
    
    public ViewBaseDialog(Activity owner){
        super(owner, R.style.NaviDialog);
        setContentView(R.layout.navi_dialog);
        mTitleBar = (TextView) findViewById(R.id.title_bar);
        mContent = (FrameLayout) findViewById(R.id.content);
        mFirstBtn = (TextView) findViewById(R.id.first_btn);
        mSecondBtn = (TextView) findViewById(R.id.second_btn);
        mLeftDiv = (LinearLayout) findViewById(R.id.left_div);
        mRightDiv = (LinearLayout) findViewById(R.id.right_div);
        // The listener field is read at click time, so a listener set after construction still
        // runs.
        mFirstBtn.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                if (mOnFirstBtnClickListener != null){
                    mOnFirstBtnClickListener.onClick();
                }
                // Dismisses even when no listener is set, and only after the listener returns.
                ViewBaseDialog.this.dismiss();
            }
        });
        mSecondBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mOnSecondBtnClickListener != null){
                    mOnSecondBtnClickListener.onClick();
                }
                ViewBaseDialog.this.dismiss();
            }
        });
        
        mFirstHasText = false;
        mSecondHasText = false;
        
        // Everything starts hidden; the title appears only after a non-null setTitleText and the
        // buttons only through setBtnVisible.
        mTitleBar.setVisibility(View.GONE);
        mFirstBtn.setVisibility(View.GONE);
        mSecondBtn.setVisibility(View.GONE);
        mLeftDiv.setVisibility(View.GONE);
        mRightDiv.setVisibility(View.GONE);
        
        // Touching outside never closes the dialog; the back key still cancels it unless
        // enableBackKey(false) is called.
        this.setCanceledOnTouchOutside(false);
    }
    
    public ViewBaseDialog setTitleText(String title) {
        // Null hides the title bar and clears its text; any other string shows it.
        if (title == null){
            mTitleBar.setVisibility(View.GONE);
            mTitleBar.setText("", TextView.BufferType.SPANNABLE);
        } else {
            mTitleBar.setVisibility(View.VISIBLE);
            mTitleBar.setText(title, TextView.BufferType.SPANNABLE);
        }
        return this;
    }
    
    public ViewBaseDialog setTitleText(int resId){
        // Context.getString throws Resources.NotFoundException for an unknown id.
        String title = getContext().getString(resId);
        return setTitleText(title);
    }
    
    public ViewBaseDialog setFirstBtnText(String text) {
        // Null marks the first button as having no text, which also hides the second button in
        // setBtnVisible.
        if (text == null){
            mFirstHasText = false;
            mFirstBtn.setText("", TextView.BufferType.SPANNABLE);
        } else {
            mFirstHasText = true;
            mFirstBtn.setText(text, TextView.BufferType.SPANNABLE);
        }
        
        setBtnVisible();
        return this;
    }
    
    public ViewBaseDialog setFirstBtnText(int resId){
        String btn = getContext().getString(resId);
        return setFirstBtnText(btn);
    }
    
    public ViewBaseDialog setFirstBtnTextColorHighLight(){
        // Fully opaque ARGB colour value applied to the button text.
        mFirstBtn.setTextColor(0xFF4384F0);
        return this;
    }
    
    public ViewBaseDialog setSecondBtnTextColorHighLight(){
        mSecondBtn.setTextColor(0xFF4384F0);
        return this;
    }
    
    public ViewBaseDialog setSecondBtnText(String text) {
        if (text == null){
            mSecondHasText = false;
            mSecondBtn.setText("", TextView.BufferType.SPANNABLE);
        } else {
            mSecondHasText = true;
            mSecondBtn.setText(text, TextView.BufferType.SPANNABLE);
        }
        
        setBtnVisible();
        return this;
    }
    
    public ViewBaseDialog setSecondBtnText(int resId){
        String btn = getContext().getString(resId);
        return setSecondBtnText(btn);
    }
    
    public ViewBaseDialog setContent(View view) {
        mContent.removeAllViews();
        mContent.addView(view);
        return this;
    }
    
    /**
     * When the content frame has no layout params the width and height are ignored but the view is
     * still added.
     */
    public ViewBaseDialog setContent(View view, int width, int height){
        mContent.removeAllViews();
        ViewGroup.LayoutParams lp = mContent.getLayoutParams();
        if(lp != null){
            lp.width = width;
            lp.height = height;
            mContent.setLayoutParams(lp);
        }
        mContent.addView(view);
        return this;
    }
    
    public ViewBaseDialog setOnFirstBtnClickListener(OnNaviClickListener listener) {
        mOnFirstBtnClickListener = listener;
        return this;
    }
    
    public ViewBaseDialog setOnSecondBtnClickListener(OnNaviClickListener listener) {
        mOnSecondBtnClickListener = listener;
        return this;
    }
    
    /**
     * Replaces the second button's click handler with one that runs the listener but does not
     * dismiss; the listener is still read at click time.
     */
    public ViewBaseDialog setSecondBtnClickDismissless(){
        mSecondBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mOnSecondBtnClickListener != null){
                    mOnSecondBtnClickListener.onClick();
                }
            }
        });
        return this;
    }
    
    public ViewBaseDialog setContentWidth(int width) {
        ViewGroup.LayoutParams lp = mContent.getLayoutParams();
        // Only the width changes; the height in the same layout params is kept.
        lp.width = width;
        mContent.setLayoutParams(lp);
        return this;
    }
    
    public ViewBaseDialog setContentHeight(int height) {
        ViewGroup.LayoutParams lp = mContent.getLayoutParams();
        lp.height = height;
        mContent.setLayoutParams(lp);
        return this;
    }

    public ViewBaseDialog setFirstBtnEnabled(boolean enabled) {
        mFirstBtn.setEnabled(enabled);
        return this;
    }

    public ViewBaseDialog setSecondBtnEnabled(boolean enabled) {
        mSecondBtn.setEnabled(enabled);
        return this;
    }
    
    public ViewBaseDialog enableBackKey(boolean enabled){
        // Dialog.setCancelable decides whether the back key cancels the dialog; touching outside
        // stays disabled either way.
        super.setCancelable(enabled);
        return this;
    }
    
    /**
     * The second button shows only when both buttons have text: with second text set but first
     * null, both stay hidden. The left and right dividers are hidden in every branch.
     */
    private void setBtnVisible() {
        if (mFirstHasText == false) {
            mFirstBtn.setVisibility(View.GONE);
            mSecondBtn.setVisibility(View.GONE);
            mLeftDiv.setVisibility(View.GONE);
            mRightDiv.setVisibility(View.GONE);
        } else {
            if (mSecondHasText == false) {
                mFirstBtn.setVisibility(View.VISIBLE);
                mSecondBtn.setVisibility(View.GONE);
                mLeftDiv.setVisibility(View.GONE);
                mRightDiv.setVisibility(View.GONE);
            } else {
                mFirstBtn.setVisibility(View.VISIBLE);
                mSecondBtn.setVisibility(View.VISIBLE);
                mLeftDiv.setVisibility(View.GONE);
                mRightDiv.setVisibility(View.GONE);
            }
        }
    }

    
    /**
     * Callback with no arguments, run from a button's click handler before any dismiss.
     */
    public interface OnNaviClickListener{
        void onClick();
    }
}
