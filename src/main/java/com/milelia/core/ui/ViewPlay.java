/*
 * Builds and drives a video playback screen by inflating the layout, wiring its controls to the
 * shared ControlPlayManager singleton, and showing that manager's callbacks in the start-time,
 * length, speed and remaining-time labels. mPlayVideoIndex selects the clip: the previous and next
 * buttons move it and re-prepare the manager, while play/pause asks the manager to act and mirrors
 * its success in mPlaying and the button icon. The controls hide after a timeout and reappear on
 * touch. A background thread looks for a camera folder on the SD card, and CopyFileThread copies
 * the current video there, posting the result to a main-thread handler that shows a toast.
 * initView must run before setPlayVideoIndex, because that method touches the button views it
 * creates.
 */
package com.milelia.core.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milelia.core.control.ControlPlayListener;
import com.milelia.core.control.ControlPlayManager;
import com.milelia.core.model.ModelConst;
import com.milelia.core.model.ModelRecordInfo;
import com.milelia.core.model.ModelSubtitlesInfo;
import com.milelia.core.util.UtilForbidDaulClick;
import com.milelia.core.util.UtilRoadRecorder;
import com.milelia.roadrecorder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ViewPlay {
	private Context mContext = null;
	private Activity mActivity = null;
	private ViewPlayListener mListener = null;
	private ViewGroup mViewGroup = null;
	private LinearLayout mTopLayout = null;
	private RelativeLayout mPlayPanelLayout = null;
	private ImageView mPrevImageView = null;
	private ImageView mPlayImageView = null;
	private ImageView mNextImageView = null;
	private ImageView mBackImageView = null;
	private SurfaceView mSurfaceView = null;
	private SeekBar mSeekBar = null;
	private TextView mTimeTextView = null;
	private TextView mSpeedTextView = null;
	private TextView mTimeLengthTextView = null;
	private TextView mRemainTimeTextView = null;
	private boolean mPlaying = false;
	private View mLineLeft = null;
	private View mLineRight = null;
	
	private static final int MSG_COPY_NO_FOLDER = 0x01;
	private static final int MSG_COPY_FAILED = 0x02;
	private static final int MSG_COPY_SUCCESS = 0x03;
	private static final int MSG_COPY_MEMERY_NOT_ENOUGH = 0x04;
	private static final int MSG_DELETE_FILE_FINISH = 0x05;
	
	private Handler mHandler = null;
	private ProgressDialog mWaitingProgressDialog = null;
	/**
	 * Set by the background search in findCameraPath; it stays null if no DCIM entry is found, and
	 * CopyFileThread then uses a fixed fallback path.
	 */
	private String mCameraPath = null;
	private int mPlayVideoIndex = 0;
	/**
	 * Together with mLastPlayCompleteIndex, this records that the clip at that index finished
	 * playing, so the next play press re-prepares the clip instead of resuming it; both are reset
	 * by setPlayVideoIndex and the flag is cleared by a successful startPlay.
	 */
	private boolean mLastPlayStatusComplete = false;
	private int mLastPlayCompleteIndex = -1;
	
	public ViewPlay(Activity activity, ViewPlayListener listener) {
		mActivity = activity;
		mListener = listener;
		// The handler is bound to the activity's main looper, so messages posted from
		// CopyFileThread run their toasts on the UI thread; the camera-folder search starts at
		// once in the background.
		mHandler = getMainThreadHandler(mActivity);
		findCameraPath();
	}

	public View initView() {
		mViewGroup = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.play_view, null);
		mTopLayout = (LinearLayout) mViewGroup.findViewById(R.id.top_layout);
		mPlayPanelLayout = (RelativeLayout) mViewGroup.findViewById(R.id.play_panel);
		mSeekBar = (SeekBar) mViewGroup.findViewById(R.id.seekbar);
		mPrevImageView = (ImageView) mViewGroup.findViewById(R.id.prev_imageview);
		mPlayImageView = (ImageView) mViewGroup.findViewById(R.id.play_imageview);
		mNextImageView = (ImageView) mViewGroup.findViewById(R.id.next_imageview);
		mBackImageView = (ImageView) mViewGroup.findViewById(R.id.back_imageview);
		mSurfaceView = (SurfaceView) mViewGroup.findViewById(R.id.surfaceview);
		mTimeTextView = (TextView) mViewGroup.findViewById(R.id.time_textview);
		mTimeLengthTextView = (TextView) mViewGroup.findViewById(R.id.time_legth_textview);
		mSpeedTextView = (TextView) mViewGroup.findViewById(R.id.speed_textview);
		mRemainTimeTextView = (TextView) mViewGroup.findViewById(R.id.remain_time_textview);
		mLineLeft = mViewGroup.findViewById(R.id.line_left);
		mLineRight = mViewGroup.findViewById(R.id.line_right);
		// Listeners are attached before the surface is handed to the manager, so the playback
		// callbacks registered in setListener exist by the time playback is set up; autoHideView
		// then arms the hide timer if the top bar is visible.
		setListener();
		ControlPlayManager.getInstance().initVideoPlaySurfaceView(mSurfaceView, mSeekBar,
				mActivity.getApplicationContext());
		autoHideView();
		return mViewGroup;
	}

	/**
	 * Resets the completion flags and derives button states from the list size; for example, with
	 * 3 videos, index 0 disables prev and enables next, index 2 does the reverse, and index 1
	 * enables both, while a list of 0 or 1 videos disables both.
	 */
	public void setPlayVideoIndex(int index) {
		mPlayVideoIndex = index;
		mLastPlayStatusComplete = false;
		mLastPlayCompleteIndex = -1;
		// update prev and next status
		if (ControlPlayManager.getInstance().getVideoListSize() <= 1) {
			mPrevImageView.setImageResource(R.drawable.ic_prev_disable);
			mNextImageView.setImageResource(R.drawable.ic_next_disable);
			mPrevImageView.setEnabled(false);
			mNextImageView.setEnabled(false);
		} else {
			if (mPlayVideoIndex == 0) {
				mPrevImageView.setImageResource(R.drawable.ic_prev_disable);
				mNextImageView.setImageResource(R.drawable.ic_next);
				mPrevImageView.setEnabled(false);
				mNextImageView.setEnabled(true);
			} else if (mPlayVideoIndex == ControlPlayManager.getInstance().getVideoListSize() - 1) {
				mPrevImageView.setImageResource(R.drawable.ic_prev);
				mNextImageView.setImageResource(R.drawable.ic_next_disable);
				mPrevImageView.setEnabled(true);
				mNextImageView.setEnabled(false);
			} else {
				mPrevImageView.setImageResource(R.drawable.ic_prev);
				mNextImageView.setImageResource(R.drawable.ic_next);
				mPrevImageView.setEnabled(true);
				mNextImageView.setEnabled(true);
			}
		}
		// Only prepares the clip, so playback waits for the user's play press; mPlaying is cleared
		// to match the idle state.
		ControlPlayManager.getInstance().prepareBeforePlay(mPlayVideoIndex);
		mPlaying = false;
	}
	
	public void onResume() {
		// Re-prepares the current clip when the screen returns, so it restarts from a prepared
		// state rather than relying on whatever state the player had before the stop.
		ControlPlayManager.getInstance().prepareBeforePlay(mPlayVideoIndex);
	}
	
	public void onStop() {
		stopPlay();
	}

	/**
	 * Each of these three helpers changes the icon and mPlaying only when the manager reports
	 * success, so a failed call leaves the UI showing the previous state.
	 */
	private void startPlay() {
		if (ControlPlayManager.getInstance().startPlay()) {
			mPlayImageView.setImageResource(R.drawable.ic_pause);
			mPlaying = true;
			mLastPlayStatusComplete = false;
		}
	}
	
	private void pausePlay() {
		if (ControlPlayManager.getInstance().pausePlay()) {
			mPlayImageView.setImageResource(R.drawable.ic_start);
			mPlaying = false;
		}
	}

	private void stopPlay() {
		if (ControlPlayManager.getInstance().stopPlay()) {
			mPlayImageView.setImageResource(R.drawable.ic_start);
			mPlaying = false;
		}
	}

	/**
	 * Returns early until initView has created the views. Backgrounds are reapplied, then each
	 * icon is re-derived from mPlaying and from the buttons' enabled state, which is the only
	 * record of whether prev or next is available.
	 */
	public void updateStyle() {
		if (mLineLeft == null || mLineRight == null || mPlayImageView == null || mNextImageView == null
				|| mPrevImageView == null || mBackImageView == null)
			return;
		mPlayImageView.setBackgroundResource(R.drawable.common_card_selector);
		mNextImageView.setBackgroundResource(R.drawable.common_card_selector);
		mPrevImageView.setBackgroundResource(R.drawable.common_card_selector);
		mBackImageView.setBackgroundResource(R.drawable.common_card_selector);

		// update image style after change style
		if (mPlaying) {
			mPlayImageView.setImageResource(R.drawable.ic_pause);
		} else {
			mPlayImageView.setImageResource(R.drawable.ic_start);
		}

		if (mNextImageView.isEnabled()) {
			mNextImageView.setImageResource(R.drawable.ic_next);
		} else {
			mNextImageView.setImageResource(R.drawable.ic_next_disable);
		}

		if (mPrevImageView.isEnabled()) {
			mPrevImageView.setImageResource(R.drawable.ic_prev);
		} else {
			mPrevImageView.setImageResource(R.drawable.ic_prev_disable);
		}

		mBackImageView.setImageResource(R.drawable.ic_back);
	}
	
	private void autoHideView() {
		if (mTopLayout == null || mPlayPanelLayout == null || mBackImageView == null)
			return;
		// The pending hide is removed before a new one is posted, so repeated touches restart one
		// timeout instead of stacking several; nothing is scheduled while the controls are already
		// hidden.
		if (mTopLayout.getVisibility() == View.VISIBLE) {
			mHandler.removeCallbacks(mAutoHideRunnable);
			mHandler.postDelayed(mAutoHideRunnable, ModelConst.AUTO_HIDE_UI_TIMEOUT);
		}
	}
	
	private void showView() {
		if (mTopLayout == null || mPlayPanelLayout == null || mBackImageView == null)
			return;
		mTopLayout.setVisibility(View.VISIBLE);
		mPlayPanelLayout.setVisibility(View.VISIBLE);
		mBackImageView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Uses INVISIBLE rather than GONE, so hiding the controls keeps their space in the layout.
	 */
	final Runnable mAutoHideRunnable = new Runnable() {
		@Override
		public void run() {
			if (mTopLayout == null || mPlayPanelLayout == null || mBackImageView == null)
				return;
			mTopLayout.setVisibility(View.INVISIBLE);
			mPlayPanelLayout.setVisibility(View.INVISIBLE);
			mBackImageView.setVisibility(View.INVISIBLE);
		}
	};
	
	private void setListener() {
		// touching the view shows the controls and restarts the auto-hide timer
		mViewGroup.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showView();
				autoHideView();
				// Returning false leaves the touch unconsumed, so it can still be handled
				// elsewhere after the controls are shown.
				return false;
			}
		});
		
		mBackImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Resets the manager's play status before notifying the listener, so the screen
				// that takes over does not inherit this clip's state.
				ControlPlayManager.getInstance().resetPlayStatus();
				if (mListener != null) {
					mListener.onBackClick();
				}
			}
		});

		mPlayImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				autoHideView();
				if (UtilForbidDaulClick.isFastDoubleClick())
					return;
				if (mActivity == null)
					return;
				if (!mPlaying) {
					// After a clip has finished, pressing play only re-prepares it;
					// onVideoPrepared sees the same flags and calls startPlay, which clears the
					// flag.
					if (mLastPlayCompleteIndex == mPlayVideoIndex && mLastPlayStatusComplete) {
						ControlPlayManager.getInstance().prepareBeforePlay(mPlayVideoIndex);
					} else {
						startPlay();
					}
				} else {
					pausePlay();
				}
			}
		});

		mPrevImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				autoHideView();
				// Playback stops before the double-click check, so even a suppressed fast click
				// stops the current clip.
				stopPlay();
				if (UtilForbidDaulClick.isFastDoubleClick())
					return;
				if (mActivity == null)
					return;

				// Moving back always leaves a later clip, so next is re-enabled whenever the list
				// has more than one entry.
				if (ControlPlayManager.getInstance().getVideoListSize() > 1) {
					mNextImageView.setEnabled(true);
					mNextImageView.setImageResource(R.drawable.ic_next);
				}
				// For example, with 3 videos at index 1 the index becomes 0, that clip is
				// prepared, and prev is then disabled by the check below.
				if (mPlayVideoIndex > 0 && mPlayVideoIndex < ControlPlayManager.getInstance().getVideoListSize()) {
					mPlayVideoIndex--;
					ControlPlayManager.getInstance().prepareBeforePlay(mPlayVideoIndex);
				}
				if (mPlayVideoIndex == 0) {
					mPrevImageView.setEnabled(false);
					mPrevImageView.setImageResource(R.drawable.ic_prev_disable);
				}
			}
		});

		mNextImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				autoHideView();
				stopPlay();
				if (UtilForbidDaulClick.isFastDoubleClick())
					return;
				if (mActivity == null)
					return;
				
				if (ControlPlayManager.getInstance().getVideoListSize() > 1) {
					mPrevImageView.setEnabled(true);
					mPrevImageView.setImageResource(R.drawable.ic_prev);
				}
				// For example, with 3 videos at index 1 the index becomes 2, which equals size
				// minus 1, so next is disabled below.
				if (mPlayVideoIndex < ControlPlayManager.getInstance().getVideoListSize()) {
					mPlayVideoIndex++;
					ControlPlayManager.getInstance().prepareBeforePlay(mPlayVideoIndex);
				}
				if (mPlayVideoIndex == ControlPlayManager.getInstance().getVideoListSize() - 1) {
					mNextImageView.setEnabled(false);
					mNextImageView.setImageResource(R.drawable.ic_next_disable);
				}
			}
		});

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// Seeking happens only when the drag ends, using the final progress value;
			// intermediate changes are ignored, so dragging does not trigger repeated seeks.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				autoHideView();
				ControlPlayManager.getInstance().seekToProgress(seekBar.getProgress());
			}
		});

		ControlPlayManager.getInstance().initPlayListener(new ControlPlayListener() {
			@Override
			public void updateSubtitlesInfo(ModelSubtitlesInfo subtitlesInfo, long startRecordTime, long totalPlayTime,
					long remainTime) {
				if (mSpeedTextView == null || mTimeTextView == null || mTimeLengthTextView == null)
					return;
				if (subtitlesInfo != null) {
					// Speed is shown as the subtitle velocity followed by km/h, or 0km/h when the
					// manager passes no subtitle info.
					mSpeedTextView.setText(subtitlesInfo.mVelocity + "km/h");
				} else {
					mSpeedTextView.setText("0km/h");
				}
				// update time length info
				SimpleDateFormat date = new SimpleDateFormat(ModelConst.LIST_ITEM_TIME_FOMART_STRING, Locale.getDefault());
				String timeStartString = date.format(new Date(startRecordTime));
				mTimeTextView.setText(timeStartString);
				String timeLengthString = UtilRoadRecorder.getFormatTimeWitchSeconds(totalPlayTime);
				mTimeLengthTextView.setText(timeLengthString);
				// update remain time info
				String remainTimeString = UtilRoadRecorder.getFormatTimeWitchSeconds(remainTime);
				mRemainTimeTextView.setText("-" + remainTimeString);
			}

			@Override
			public void onVideoPlayComplete(ModelRecordInfo recordInfo, long startRecordTime, long totalPlayTime,
					long remainTime) {
				// mPlaying is cleared before stopPlay, so the flag is false even if the manager's
				// stop call fails; recording the finished index makes the next play press take the
				// re-prepare path.
				mPlaying = false;
				stopPlay();
				mLastPlayCompleteIndex = mPlayVideoIndex;
				mLastPlayStatusComplete = true;
				// update time length info
				SimpleDateFormat date = new SimpleDateFormat(ModelConst.LIST_ITEM_TIME_FOMART_STRING, Locale.getDefault());
				String timeStartString = date.format(new Date(startRecordTime));
				mTimeTextView.setText(timeStartString);
				String timeLengthString = UtilRoadRecorder.getFormatTimeWitchSeconds(totalPlayTime);
				mTimeLengthTextView.setText(timeLengthString);
				// update remain time info
				String remainTimeString = UtilRoadRecorder.getFormatTimeWitchSeconds(remainTime);
				mRemainTimeTextView.setText("-" + remainTimeString);
				mPlayImageView.setImageResource(R.drawable.ic_start);
			}

			@Override
			public void onVideoPrepared(ModelRecordInfo recordInfo, long startRecordTime, long totalPlayTime,
					long remainTime) {
				if (recordInfo != null && mTimeTextView != null && mSeekBar != null && mSpeedTextView != null
						&& mTimeLengthTextView != null && mSpeedTextView != null) {
					// update time length info
					SimpleDateFormat date = new SimpleDateFormat(ModelConst.LIST_ITEM_TIME_FOMART_STRING, Locale.getDefault());
					String timeStartString = date.format(new Date(startRecordTime));
					mTimeTextView.setText(timeStartString);
					String timeLengthString = UtilRoadRecorder.getFormatTimeWitchSeconds(totalPlayTime);
					mTimeLengthTextView.setText(timeLengthString);
					// update remain time info
					String remainTimeString = UtilRoadRecorder.getFormatTimeWitchSeconds(remainTime);
					mRemainTimeTextView.setText("-" + remainTimeString);
				}
				// Completes the replay sequence started by the play button: when the clip that
				// last finished has been prepared again, playback starts automatically.
				if (mLastPlayCompleteIndex == mPlayVideoIndex && mLastPlayStatusComplete) {
					startPlay();
				}
			}
		});
	}
	
	private Handler getMainThreadHandler(Activity activity) {
		return new Handler(activity.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Each copy outcome shows its toast and then dismisses the waiting dialog if one
				// is set; a finished delete only dismisses the dialog.
				switch (msg.what) {
				case MSG_COPY_NO_FOLDER:
					Toast.makeText(mActivity, R.string.record_copy_file_no_folder, Toast.LENGTH_SHORT).show();
					if (mWaitingProgressDialog != null)
						mWaitingProgressDialog.dismiss();
					break;
				case MSG_COPY_FAILED:
					Toast.makeText(mActivity, R.string.record_copy_file_failed, Toast.LENGTH_SHORT).show();
					if (mWaitingProgressDialog != null)
						mWaitingProgressDialog.dismiss();
					break;
				case MSG_COPY_SUCCESS:
					Toast.makeText(mActivity, R.string.record_copy_file_success, Toast.LENGTH_SHORT).show();
					if (mWaitingProgressDialog != null)
						mWaitingProgressDialog.dismiss();
					break;
				case MSG_COPY_MEMERY_NOT_ENOUGH:
					Toast.makeText(mActivity, R.string.record_copy_file_memory_not_enough, Toast.LENGTH_SHORT).show();
					if (mWaitingProgressDialog != null)
						mWaitingProgressDialog.dismiss();
					break;
				case MSG_DELETE_FILE_FINISH:
					if (mWaitingProgressDialog != null)
						mWaitingProgressDialog.dismiss();
					break;
				default:
					break;
				}
			}
		};
	}
	
	private void findCameraPath() {
		// The scan runs off the UI thread because it lists the SD card's root directory; a null
		// listing, meaning the path could not be read as a directory, leaves mCameraPath
		// unchanged.
		Thread findCameraPathThread = new Thread(this.getClass().getSimpleName() + "_findCameraPath") {
			public void run() {
				String appPath = UtilRoadRecorder.GetSDCardPath();
				File f = new File(appPath);
				// list all file and folder
				File[] flist = f.listFiles(); 
				if (flist == null)
					return;
				for (int i = 0; i < flist.length; i++) {      
		            File file = flist[i];      
		            // The name is matched case-insensitively and the folder path is extended with
		            // /camera/; if several entries match, the last one listed wins.
		            if (file.getName().equalsIgnoreCase("DCIM")) {
		            	mCameraPath = file.getAbsolutePath() + "/camera/";
		            }   
		        } 
			}
		};
		findCameraPathThread.start();
	}
	
	/**
	 * Copies the video the manager currently has open into the camera folder and reports exactly
	 * one outcome message to its handler.
	 */
	public class CopyFileThread extends Thread {
		private Handler mThreadHandler = null;

		public CopyFileThread(Handler handler) {
			// A null handler falls back to this view's main-thread handler, so results are always
			// delivered somewhere that can show a toast.
			mThreadHandler = handler != null ? handler : mHandler;
		}

		@Override
		public void run() {
			if (mCameraPath == null)
				mCameraPath = "/mnt/sdcard/DCIM/camera/";
			File f = new File(mCameraPath);  
			Message msg = null;  
			// The no-folder result is sent only when the path does not exist at all; an existing
			// path continues to the copy step.
			if (!f.isDirectory()) {
				if (!f.exists()) {
					msg = Message.obtain(mThreadHandler, MSG_COPY_NO_FOLDER, 0, 0, null);
					msg.sendToTarget();
					return ;
				}
			}
			String filePath = ControlPlayManager.getInstance().getCurrentVideoFilePath();
			long freeMem = UtilRoadRecorder.getSDFreeSizeInBytes();
			// A missing current video counts as a copy failure, and this check happens before any
			// file size is read.
			if (filePath == null) {
				msg = Message.obtain(mThreadHandler, MSG_COPY_FAILED, 0, 0, null);
				msg.sendToTarget();
				return ;
			}
			File file = new File(filePath);
			long fileSzie = file.length();
			// The copy is refused when the source file's byte length is larger than the free space
			// on the SD card.
			if (fileSzie > freeMem) {
				msg = Message.obtain(mThreadHandler, MSG_COPY_MEMERY_NOT_ENOUGH, 0, 0, null);
				msg.sendToTarget();
				return ;
			}
			String fileName = new File(filePath).getName();
			// The destination keeps the source file name inside the camera folder, and a return
			// value of 0 from the copy helper counts as success.
			if (UtilRoadRecorder.copySdcardFile(filePath, mCameraPath + fileName) == 0) {
				msg = Message.obtain(mThreadHandler, MSG_COPY_SUCCESS, 0, 0, null);
				msg.sendToTarget();
			} else {
				msg = Message.obtain(mThreadHandler, MSG_COPY_FAILED, 0, 0, null);
				msg.sendToTarget();
			}
		}
	}
	
	/**
	 * Callback to the hosting screen, invoked after the back button has reset the play status.
	 */
	public interface ViewPlayListener {
		void onBackClick();
	}
}
