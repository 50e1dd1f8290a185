/*
 * Lists saved recordings in a landscape horizontal list. Each resume waits 500 ms, then a handler
 * message shows a scan dialog and starts a worker thread that refills mList through the record
 * manager. That thread posts a refresh message back, and the handler switches between the list and
 * a no-data text. A tap opens PlayActivity with the manager's video list and the tapped index. A
 * confirmed long press deletes through the play manager on a worker thread, rescans mList and
 * posts a delete-finished message, so all view changes stay on the handler.
 */
package com.milelia.roadrecorder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milelia.core.control.ControlPlayManager;
import com.milelia.core.control.ControlRecordManager;
import com.milelia.core.model.ModelConst;
import com.milelia.core.model.ModelRecordInfo;
import com.milelia.core.ui.ViewBaseDialog;
import com.milelia.core.ui.ViewBaseDialog.OnNaviClickListener;
import com.milelia.roadrecorder.control.HorizontalListView;
import com.milelia.roadrecorder.control.ListAdapter;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class RecordListActivity extends Activity {
	private ImageView mBackImageView;
	
	private LinearLayout mContent = null;
	private HorizontalListView mListView;
	private TextView mNoDataTextView;	
	/**
	 * Created once and re-attached every time updateViewWitchOrientation finds a non-empty list.
	 */
	private OnListItemClickListener mItemClickedListener = new OnListItemClickListener();
	private OnListItemLongClickedListener mItemLongClickedListener = new OnListItemLongClickedListener();
	
	private ProgressDialog mWaitingProgressDialog    = null;
	private ProgressDialog mScanVideoDialog    = null;
	
	private ListAdapter mListAdapter;
	private Activity mActivity;
	
	/**
	 * Message codes handled by mHandler; worker threads send them back to the main thread when
	 * they finish.
	 */
	private final static int MSG_DELETE_FINISHED 	= 1;
	private final static int MSG_INIT_LIST 			= 2;
	private final static int MSG_REFRESH_LIST 		= 3;
	
	/**
	 * Filled in place by getRecordList on worker threads and read by the handler only after the
	 * matching message arrives.
	 */
	private ArrayList<ModelRecordInfo> mList = new ArrayList<ModelRecordInfo>();
	/**
	 * Index of the last opened item, passed to setSelection on each redraw so the list keeps its
	 * place after returning from playback.
	 */
	private int mClieckedPosition = 0;
	
	/**
	 * Built as a field while the activity is created on the main thread, so handleMessage runs
	 * there even when a worker thread sends the message.
	 */
	private Handler mHandler = new Handler() {			
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DELETE_FINISHED:
				if(mList.size() <= 0) {
					mContent.setVisibility(View.GONE);		
					mNoDataTextView.setVisibility(View.VISIBLE);
				} else {
					mNoDataTextView.setVisibility(View.GONE);
					mContent.setVisibility(View.VISIBLE);		
					if(null != mListAdapter) {
						mListAdapter.updateListData(mList);
						mListAdapter.notifyDataSetChanged();
					}
					
					updateViewWitchOrientation();
				}
				
				if(null != mWaitingProgressDialog && mWaitingProgressDialog.isShowing()) {
					mWaitingProgressDialog.dismiss();
				}
				
				break;
			case MSG_INIT_LIST:
				
				// Created lazily and reused for every later scan.
				if(null == mScanVideoDialog){
					mScanVideoDialog = new ProgressDialog(mActivity);	
					mScanVideoDialog.setMessage(mActivity.getResources().getString(R.string.record_scan_file));
				}
				
				// While a scan dialog is showing, a second MSG_INIT_LIST starts no second scan
				// thread.
				if(null != mScanVideoDialog && !mScanVideoDialog.isShowing()){
					mScanVideoDialog.show(); 
					
					if(null != mListAdapter) {
						new Thread(){
							@Override
							public void run() {
								// Rescans storage into the shared mList, then hands control back
								// through MSG_REFRESH_LIST.
								ControlRecordManager.getInstance().getRecordList(mList);
								Message msg = Message.obtain(mHandler, MSG_REFRESH_LIST, 0, 0, null);
								msg.sendToTarget();
							}
						}.start();
					}
				}
				
				break;
			case MSG_REFRESH_LIST:
				// Same view switch as MSG_DELETE_FINISHED, but closes the scan dialog instead of
				// the delete dialog.
				if(mList.size() <= 0) {
					mContent.setVisibility(View.GONE);		
					mNoDataTextView.setVisibility(View.VISIBLE);
				} else {
					mNoDataTextView.setVisibility(View.GONE);
					mContent.setVisibility(View.VISIBLE);		
					if(null != mListAdapter) {
						mListAdapter.updateListData(mList);
						mListAdapter.notifyDataSetChanged();
					}
					
					updateViewWitchOrientation();
				}
				
				if(null != mScanVideoDialog 
						&& mScanVideoDialog.isShowing()){
					mScanVideoDialog.dismiss(); 
				}
				
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_record_list);
		
		mBackImageView = (ImageView) findViewById(R.id.left_imageview);
		mBackImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RecordListActivity.this.finish();
			}
		});
		
		mContent = (LinearLayout) findViewById(R.id.content);
		mListView = (HorizontalListView) findViewById(R.id.horiontal_list_view);
		mNoDataTextView = (TextView) findViewById(R.id.no_data);
		// Opaque ARGB colour, the same value the delete prompt text uses.
		mNoDataTextView.setTextColor(0xFF3F484B);
		mActivity = this;
		mListAdapter = new ListAdapter(mActivity);
		
		// mList is still empty here, so the no-data text shows until the first scan reports back.
		updateViewWitchOrientation();
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		
		// Runs on every resume, including the return from PlayActivity, so the list reflects files
		// added or removed meanwhile.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain(mHandler, MSG_INIT_LIST, 0, 0, null);
				msg.sendToTarget();
			}
		}, 500);
	}

	@Override
	protected void onDestroy() {
		// 离开后不再扫描文件，也不再留下对话框
		mHandler.removeCallbacksAndMessages(null);
		if(null != mScanVideoDialog && mScanVideoDialog.isShowing()) {
			mScanVideoDialog.dismiss();
		}
		if(null != mWaitingProgressDialog && mWaitingProgressDialog.isShowing()) {
			mWaitingProgressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Shows the no-data text for an empty mList; otherwise shows the list, rebinds the adapter and
	 * restores the last clicked position.
	 */
	private void updateViewWitchOrientation(){
		if(mList.size() <= 0) {
			mContent.setVisibility(View.GONE);		
			mNoDataTextView.setVisibility(View.VISIBLE);
		} else {
			mContent.setVisibility(View.VISIBLE);		
			mNoDataTextView.setVisibility(View.GONE);	
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mListAdapter);
			mListView.setSelection(mClieckedPosition);
			
	        if (null != mListView) {
	        	mListView.setOnItemClickListener(mItemClickedListener);
	        	mListView.setOnItemLongClickListener(mItemLongClickedListener);
	        }	        		        
		}
	}
	
	private class OnListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			Bundle bundle = new Bundle();
			// The index comes from the manager's own video list, not mList, so the bounds check is
			// against that list's size.
			ArrayList<ModelRecordInfo> vedioList = ControlRecordManager.getInstance().getVideoList();
			if(null == vedioList){
				return;
			}
			
			if (id >= vedioList.size()) {
				return;
			}
			
			// The whole video list goes into the bundle as the single element of an outer list,
			// with the clicked index stored beside it.
			ArrayList list = new ArrayList();
			list.add(vedioList);
			bundle.putParcelableArrayList(ModelConst.KEY_BUNDLE_VIDEO_LIST, list);
			bundle.putInt(ModelConst.KEY_BUNDLE_VIDEO_INDEX, (int)id);
			playRecord(bundle);
			// Saved after launching playback so the rescan on resume can select this item again.
			mClieckedPosition = (int) id;
		}
	}
	
	private class OnListItemLongClickedListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
			// Captured as final so the confirm callback and its worker thread delete the item that
			// was long-pressed.
			final int removeIndex = (int) id; 
			TextView content = new TextView(mActivity);
			content.setText(R.string.record_play_remove_video);
			content.setTextColor(0xFF3F484B);
			content.setTextSize(18);
			new ViewBaseDialog(mActivity)
			.setTitleText(R.string.alert_notification)
			.setContent(content)
			.setFirstBtnText(R.string.alert_confirm)
			.setOnFirstBtnClickListener(new OnNaviClickListener() {
				
				@Override
				public void onClick() { 
					
					if(null == mWaitingProgressDialog){
						mWaitingProgressDialog = new ProgressDialog(mActivity);	
						mWaitingProgressDialog.setMessage(mActivity.getResources().getString(R.string.record_delete_file));
					}
					
					if(null != mWaitingProgressDialog && !mWaitingProgressDialog.isShowing()){
						mWaitingProgressDialog.show(); 
							new Thread(){
								@Override
								public void run() {
									// Loads a fresh scan into the play manager before passing it
									// removeIndex, then rescans mList so the handler shows the
									// list after the delete.
									ArrayList<ModelRecordInfo> list = new ArrayList<ModelRecordInfo>();
									ControlRecordManager.getInstance().getRecordList(list);
									ControlPlayManager.getInstance().initPlayVideoList(list);
									ControlPlayManager.getInstance().deleteVideoInList(removeIndex);

									ControlRecordManager.getInstance().getRecordList(mList);
									Message msg = Message.obtain(mHandler, MSG_DELETE_FINISHED, 0, 0, null);
									msg.sendToTarget();
								}
							}.start();
					}
				}
			})
			.setSecondBtnText(R.string.alert_cancel)
			.show();
			// False reports the long press as not consumed by this listener.
			return false;
		}
		
	}
	
	/**
	 * Explicit intent carrying the video list and index extras into PlayActivity.
	 */
	private void playRecord(Bundle bundle) {
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(RecordListActivity.this, PlayActivity.class); 
		startActivity(intent);
	}
}
