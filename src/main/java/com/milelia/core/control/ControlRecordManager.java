/*
 * Runs a recording session as a single shared instance: it drives a video recorder and a subtitle
 * writer in one folder, keeps speed from location updates, and reports events to a listener on the
 * main thread. A one-second timer refreshes the shared subtitle info and, while recording, decides
 * whether to report a low card, a full folder or a finished segment. A second one-second timer
 * measures card free space and folder usage on a worker thread. initVideoRecordPreviewSurfaceView
 * must run before recording, since it creates the recorder, subtitle maker, receivers and handler;
 * destory cancels the timers and unregisters everything.
 */
package com.milelia.core.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import com.milelia.core.model.ModelConst;
import com.milelia.core.model.ModelRecordInfo;
import com.milelia.core.model.ModelSubtitlesInfo;
import com.milelia.core.util.UtilComparator;
import com.milelia.core.util.UtilLocationListener;
import com.milelia.core.util.UtilLog;
import com.milelia.core.util.UtilPhoneStatusReceiver;
import com.milelia.core.util.UtilPreferenceHelper;
import com.milelia.core.util.UtilRoadRecorder;
import com.milelia.core.util.UtilSdcardListener;
import com.milelia.core.util.UtilSysLocationManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * @说明 视频，字幕拍摄管理类
 */
public class ControlRecordManager {
	private static final int MSG_UPDATE_RECORD_INFO = 0x1;

	private static final int MSG_STORAGE_FULL_NO_RECYCLE = 0x2;

	private static final int MSG_STORAGE_FULL_RECYCLE = 0x3;

	private static final int MSG_RECORD_ONE_FINISH = 0x4;

	private static final int MSG_SDCARD_FULL = 0x5;

	private static volatile ControlRecordManager mInstance;

	private ControlMaker mSubtitlesMaker;

	private ControlRecorder mViewRecorder;

	private boolean mIsStartRecord = false;

	/**
	 * Wall-clock milliseconds at the last start; the timer task and stopDrvRecord measure elapsed
	 * time from it.
	 */
	private long mStartRecordTime = 0;

	private long mRecordLength = 0;

	/**
	 * Shared by the timer thread, the location callback and the main-thread handler; stopDrvRecord
	 * resets its fields to zero.
	 */
	private ModelSubtitlesInfo mSubtitlesInfo = new ModelSubtitlesInfo();

	private Context mContext;

	private ControlRecordListener mRecordListener;

	private Handler mMainThreadHandler;

	/**
	 * Card free space in bytes, written once a second by the CalculateTimerTask worker thread and
	 * read by RecordTimerTask.
	 */
	private long mSdcardFreeSize;

	private Timer mRecordTimer;

	private Timer mCalculateTimer;

	/**
	 * Snapshot sorted by UtilComparator, replaced as a whole by each getRecordList scan.
	 */
	private ArrayList<ModelRecordInfo> mVideoList = new ArrayList<ModelRecordInfo>();

	private UtilPhoneStatusReceiver mPhoneStatusReceiver;

	private UtilSdcardListener mSdcardListener;

	/** 当前文件夹是否存满 */
	private boolean mIsFolderFull = false;

	private int mRecordTimePerVideo;

	/**
	 * Folder limit in bytes, set by initDefaultSet from the stored size in megabytes.
	 */
	private static long mDefaultMaxFileFolderSize;

	/**
	 * Segment length in seconds; initDefaultSet sets it from the stored value in minutes.
	 */
	private static int mDefaultRecordVideoLength;

	/**
	 * Stays true until initDefaultSet reads the stored setting.
	 */
	private static boolean mDefaultRecycleRecord = true;

	private ControlRecordManager() {
		// mRootPath is a field initializer, so it is already set here even though it is declared
		// further down.
		File directory = new File(mRootPath);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		// Both timers start at once, but no message is sent until initMainThreadHandler creates
		// the handler.
		initRecordTimer();
		// mContext is still null at this point, so this returns at once and both limits stay zero
		// until initDefaultSet is called again after initialization.
		initDefaultSet();
		UtilSysLocationManager.getInstance().addLocationChangeLister(
				mLocationListener);
	}

	/**
	 * Double-checked locking; the volatile field makes the instance built inside the lock visible
	 * to threads that skip it.
	 */
	public static ControlRecordManager getInstance() {
		if (mInstance == null) {
			synchronized (ControlRecordManager.class) {
				if (mInstance == null) {
					mInstance = new ControlRecordManager();
				}
			}
		}
		return mInstance;
	}

	public static void destory() {
		if (mInstance != null) {
			synchronized (ControlRecordManager.class) {
				if (mInstance != null) {
					mInstance.dispose();
				}
			}
		}
		// Cleared outside the lock, so a getInstance call after this builds a fresh manager with
		// new timers.
		mInstance = null;
	}

	private void dispose() {
		UtilSysLocationManager.getInstance().removeLocationChangeLister(
				mLocationListener);
		UtilPhoneStatusReceiver.unRegisterMessageHandler(mMainThreadHandler);
		UtilSdcardListener.unRegisterMessageHandler(mMainThreadHandler);
		mRecordTimer.cancel();
		mCalculateTimer.cancel();
		if (mPhoneStatusReceiver != null) {
			// Receivers were registered on the application context, and mContext holds that same
			// context, so they are unregistered from the context that owns them.
			mContext.unregisterReceiver(mPhoneStatusReceiver);
		}
		if (mSdcardListener != null) {
			mContext.unregisterReceiver(mSdcardListener);
		}
	}

	// 实时定位获取车速回调
	private UtilLocationListener mLocationListener = new UtilLocationListener() {

		@Override
		public void onLocationChange(Location locData) {
			if (mIsStartRecord && mSubtitlesMaker != null) {
				// getSpeed is in metres per second; multiplying by 3.6 gives km/h, so 10 m/s
				// becomes 36.
				mSubtitlesInfo.mVelocity = (int) (3.6 * locData.getSpeed());
			}
		}
	};

	/**
	 * Forwards the recorder's start failure to the listener, if one is set.
	 */
	private ControlRecorder.MediaRecordListener mMediaRecordListener = new ControlRecorder.MediaRecordListener() {

		@Override
		public void startRecordFail() {
			if (mRecordListener != null) {
				mRecordListener.handleStartRecordFail();
			}
		}
	};

	private String mRootPath = UtilRoadRecorder.GetSDCardPath()
			+ ModelConst.VEDIO_PATH;

	public boolean initVideoRecordPreviewSurfaceView(
			SurfaceView recordSurfaceView, Activity cxt) {
		// Keeping only the application context avoids holding the Activity after it is destroyed.
		mContext = cxt.getApplicationContext();
		mViewRecorder = new ControlRecorder(mRootPath, mContext,
				mMediaRecordListener);
		mSubtitlesMaker = new ControlMaker(mRootPath);
		initPhoneStatusListener(cxt);
		initSDCardListener(cxt);
		initMainThreadHandler(mContext);
		return mViewRecorder.initSurfaceView(recordSurfaceView);
	}

	public void initRecordingListener(ControlRecordListener listener) {
		mRecordListener = listener;
	}

	public void initPhoneStatusListener(Activity context) {
		// Registration happens once per instance; a second screen reuses the receiver until
		// dispose.
		if (mPhoneStatusReceiver != null) {// 已注册，销毁时注销
			return;
		}
		mPhoneStatusReceiver = new UtilPhoneStatusReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PHONE_STATE");
		intentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		intentFilter.setPriority(Integer.MAX_VALUE);
		context.getApplicationContext().registerReceiver(mPhoneStatusReceiver, intentFilter);
	}

	public void initSDCardListener(Activity context) {
		// 插拔sd卡广播监听
		if (mSdcardListener != null) {// 已注册，销毁时注销
			return;
		}
		mSdcardListener = new UtilSdcardListener();
		IntentFilter sdcardfilter = new IntentFilter();
		sdcardfilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdcardfilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdcardfilter.addAction(Intent.ACTION_MEDIA_EJECT);
		sdcardfilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media mount and unmount broadcasts carry a file: URI, so the filter needs this scheme to
		// match them.
		sdcardfilter.addDataScheme("file");
		context.getApplicationContext().registerReceiver(mSdcardListener, sdcardfilter);
	}

	private void initMainThreadHandler(Context context) {
		if (context != null) {
			// 之前的界面注册的Handler不再接收消息
			UtilPhoneStatusReceiver.unRegisterMessageHandler(mMainThreadHandler);
			UtilSdcardListener.unRegisterMessageHandler(mMainThreadHandler);
			// Built on mContext's main looper, not the parameter, so every listener callback below
			// runs on the UI thread.
			mMainThreadHandler = new Handler(mContext.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_UPDATE_RECORD_INFO:
						if (mRecordListener != null) {
							mRecordListener.updateInfo(mSubtitlesInfo);
						}
						break;
					case MSG_STORAGE_FULL_NO_RECYCLE:
						if (mRecordListener != null) {
							UtilLog.e("VideoRecorder",
									"*****:storageFull -handler");
							mRecordListener.storageFull();
						}
						break;
					case MSG_STORAGE_FULL_RECYCLE:
						if (mRecordListener != null) {
							UtilLog.e("VideoRecorder",
									"*****:storageFullDoRecycleRecord -handler");
							mRecordListener.storageFullDoRecycleRecord();
						}
						break;
					case MSG_RECORD_ONE_FINISH:
						if (mRecordListener != null) {
							UtilLog.e("VideoRecorder",
									"*****:recordLengthFinish -handler");
							mRecordListener.recordLengthFinish();
						}
						break;
					case MSG_SDCARD_FULL:
						if (mRecordListener != null) {
							UtilLog.e("VideoRecorder",
									"*****:handleSDcardFull -handler");
							mRecordListener.handleSDcardFull();
						}
						break;
					// phone state change from UtilPhoneStatusReceiver
					case UtilPhoneStatusReceiver.MSG_TYPE_PHONE_CHANGE:
						UtilLog.e("Handler", "MSG_TYPE_PHONE_CHANGE");
						int state = msg.arg1;
						// Only ringing and outgoing calls reach the listener; any other phone
						// state is ignored.
						switch (state) {
						case UtilPhoneStatusReceiver.PHONE_STATE_RINGING:
						case UtilPhoneStatusReceiver.PHONE_STATE_OUTGOING:
							if (mRecordListener != null) {
								UtilLog.e("VideoRecorder",
										"*****:handleTelephone -handler");
								mRecordListener.handleTelephone();
							}
							break;
						}
						break;
					// sdcard change from UtilSdcardListener
					case UtilSdcardListener.MSG_TYPE_SDCARD_CHANGE:
						UtilLog.e("Handler", " sdcard msg=" + msg.arg1);
						int msgType = msg.arg1;
						switch (msgType) {
						case UtilSdcardListener.SDCARD_REMOVED:
						case UtilSdcardListener.SDCARD_UNMOUNTED:
						case UtilSdcardListener.SDCARD_EJECT:
							if (mRecordListener != null) {
								mRecordListener.handleSDcardChange();
							}
							break;
						}
						break;
					default:
						break;
					}
				}
			};
			UtilPhoneStatusReceiver.registerMessageHandler(mMainThreadHandler);
			UtilSdcardListener.registerMessageHandler(mMainThreadHandler);
		}
	}

	public void startDrvRecord() {
		// Cleared before the guard, so even a repeated call drops a stale full flag until the next
		// CalculateTimerTask run sets it again.
		mIsFolderFull = false;
		if (mIsStartRecord) {
			return;
		}

		long startTime = System.currentTimeMillis();
		// One Date serves both recorder and subtitle maker, so both start from the same timestamp.
		Date curDate = new Date(startTime);

		if (mViewRecorder != null) {
			mIsStartRecord = true;
			mStartRecordTime = startTime;
			mSubtitlesInfo.mCrruentTime = startTime;
			mViewRecorder.startRecord(curDate);
			UtilLog.e("test", "==========mStartRecordTime:" + mStartRecordTime);
		}

		// Starts even if no recorder exists, which happens when initialization has not run.
		if (mSubtitlesMaker != null) {
			mSubtitlesMaker.startSubtitlesMake(curDate);
		}
	}

	public void stopDrvRecord() {
		if (!mIsStartRecord) {
			return;
		}

		// Zeroed first so the next timer tick reports an idle state to the listener.
		mSubtitlesInfo.mCrruentTime = 0;
		mSubtitlesInfo.mRecordTime = 0;
		mSubtitlesInfo.mVelocity = 0;
		mSubtitlesInfo.mRoadInfo = "";

		mIsStartRecord = false;
		// Whole seconds, truncated: a stop 12.7 s after start gives 12.
		int recordTime = (int) ((System.currentTimeMillis() - mStartRecordTime) / 1000);

		// A too-short clip has its video file deleted and the listener told; the subtitle maker is
		// not stopped on this path.
		if (recordTime < ModelConst.VALID_VIDEO_LENGTH) {
			if (mViewRecorder != null) {
				mViewRecorder.stopRecord();
				mViewRecorder.removeInValidVideoFile();
				if (mRecordListener != null) {
					mRecordListener.handleRecordLengthInvalid();
				}
			}
		} else {
			if (mViewRecorder != null) {
				mViewRecorder.stopRecord();
			}
			if (mSubtitlesMaker != null) {
				mSubtitlesMaker.stopSubTitlesMake(recordTime);
			}
		}
	}

	public ArrayList<ModelRecordInfo> getVideoList() {
		// Returns a copy, so callers cannot change mVideoList through it.
		ArrayList<ModelRecordInfo> totalList = new ArrayList<ModelRecordInfo>();
		totalList.clear();
		totalList.addAll(mVideoList);
		return totalList;
	}

	public boolean isFolderIsFull() {
		// Compares bytes used in the folder with the stored limit; with the limit still zero this
		// is always true.
		long usedSize = UtilRoadRecorder.getFileFolderUsedSizeInBytes(mRootPath);
		return (usedSize >= mDefaultMaxFileFolderSize);
	}

	public boolean isRecycleRecordSet() {
		return mDefaultRecycleRecord;
	}

	public void removeLatestVideo() {
		// Rescans the folder first so index 0 reflects the files on disk now.
		getRecordList(null);
		synchronized (this) {
			if (mVideoList != null && mVideoList.size() > 0) {
				ModelRecordInfo recordInfo = mVideoList.get(0);
				// A record with no matching subtitle has a null path, so the File constructor
				// throws; the catch absorbs it and the entry is still removed below.
				try {
					File file = new File(recordInfo.mVideoFilePath);
					if (file.exists())
						file.delete();
					File file2 = new File(recordInfo.mSubtitlesFilePath);
					if (file2.exists())
						file2.delete();
				} catch (Exception e) {
				}
				// Removed from the list even when deleting the files failed.
				mVideoList.remove(0);
			}
		}
	}

	public void initDefaultSet() {
		if (mContext == null || mRootPath == null)
			return;
		// record time 2 min
		mDefaultRecordVideoLength = UtilPreferenceHelper.getInstance(mContext)
				.getInt(ModelConst.KEY_RECORD_ONCE_MAX_LENGTH, ModelConst.DEFAULT_RECORD_ONCE_MAX_LENGTH) * 60;
		// folder total 500M
		mDefaultMaxFileFolderSize = UtilPreferenceHelper.getInstance(mContext)
				.getInt(ModelConst.KEY_RECORD_MAX_STORAGE, ModelConst.DEFAULT_MAX_STORAGE) * ModelConst.SIZE_MB;
		// recycle record open
		mDefaultRecycleRecord = UtilPreferenceHelper.getInstance(mContext)
				.getBoolean(ModelConst.KEY_RECYCLE_RECORD, true);
	}

	/**
	 * A non-null argument is cleared and filled, acting as an output list; in every case
	 * mVideoList is replaced with the sorted result.
	 */
	public void getRecordList(ArrayList<ModelRecordInfo> recordList) {
		if (mRootPath == null || mViewRecorder == null
				|| mSubtitlesMaker == null) {
			return;
		}
		UtilLog.e("BNCarDrvManager", "========before get files");
		File directory = new File(mRootPath);
		if (!directory.exists() && !directory.isDirectory()) {
			return;
		}
		if (recordList == null) {
			recordList = new ArrayList<ModelRecordInfo>();
		}
		// Cleared up front, so an empty folder also leaves an empty list.
		recordList.clear();
		String[] files = directory.list();
		String videoFileSufix = mViewRecorder.getVideoFileSufix();
		String subfileSufix = mSubtitlesMaker.getSubtitlesFileSufix();
		for (int i = 0; i < files.length; ++i) {
			try {
				String fileName = files[i];

				// Only names containing the recorder's video suffix become records; subtitle files
				// are found through their video.
				if (!fileName.contains(videoFileSufix)) {
					continue;
				}
				ModelRecordInfo recordInfo = new ModelRecordInfo();

				recordInfo.mVideoFilePath = mRootPath + fileName;

				// The text before the suffix is the start time; a name that fails to parse throws,
				// and the catch skips that file.
				String dateStr = fileName.substring(0,
						fileName.indexOf(videoFileSufix));
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						ModelConst.KEY_SAVE_RECORD_FILE_TIME_FOMART_STRING, Locale.getDefault());
				recordInfo.mDate = simpleDateFormat.parse(dateStr);

				// Pairs the first file containing both the same date text and the subtitle suffix;
				// its length in seconds is read from the subtitle file.
				for (int j = 0; j < files.length; ++j) {
					String fileName2 = files[j];
					if (fileName2.contains(dateStr)
							&& fileName2.contains(subfileSufix)) {
						recordInfo.mSubtitlesFilePath = mRootPath + fileName2;
						recordInfo.mVideoLength = mSubtitlesMaker
								.getRecordLengthInSeconds(recordInfo.mSubtitlesFilePath);
						break;
					}
				}

				recordList.add(recordInfo);
			} catch (Exception e) {
			}
		}
		if (recordList != null) {// 文件夹空了时列表也清空
			Collections.sort(recordList, new UtilComparator());
			mVideoList.clear();
			mVideoList.addAll(recordList);
		}
		UtilLog.e("BNCarDrvManager", "========after get files");
	}

	public class RecordTimerTask extends TimerTask {

		@Override
		public void run() {
			// Runs every second on the timer thread; mRecordTime is in milliseconds, so recordTime
			// below is whole seconds.
			if (mSubtitlesInfo != null) {
				mSubtitlesInfo.mCrruentTime = System.currentTimeMillis();
				mSubtitlesInfo.mRecordTime = (mIsStartRecord ? mSubtitlesInfo.mCrruentTime
						- mStartRecordTime
						: 0);
				long recordTime = mSubtitlesInfo.mRecordTime / 1000;

				if (mMainThreadHandler != null) {
					Message message = Message.obtain(mMainThreadHandler,
							MSG_UPDATE_RECORD_INFO, 0, 0, null);
					message.sendToTarget();

					// Checks run in priority order: low card space, then full folder, then segment
					// length, and at most one fires per tick.
					if (mIsStartRecord) {
						mSubtitlesMaker.triggerSubtitlesInfo(mSubtitlesInfo);

						if (mSdcardFreeSize < ModelConst.RECORD_ALERT_STORAGE_DEFICIENT) {// 5M
							UtilLog.e("VideoRecorder",
									"*****:sdcard full mSdcardFreeSize= "
											+ mSdcardFreeSize + ";mIsFolderFull="
											+ mIsFolderFull + ";5MB=" + ModelConst.RECORD_ALERT_STORAGE_DEFICIENT);
							// Stopping runs on its own thread so the timer thread is not blocked
							// by the recorder's stop and file work.
							new Thread(getClass().getSimpleName()
									+ "_RecordTimerTask") {
								public void run() {
									stopDrvRecord();
								}
							}.start();
							Message.obtain(mMainThreadHandler, MSG_SDCARD_FULL,
									0, 0, null).sendToTarget();
						} else if (mIsFolderFull) {
							Message message2;
							if (mDefaultRecycleRecord) {
								UtilLog.e("VideoRecorder",
										"*****:folder full recycle set mSdcardFreeSize= "
												+ mSdcardFreeSize
												+ ";mIsFolderFull="
												+ mIsFolderFull);
								message2 = Message.obtain(mMainThreadHandler,
										MSG_STORAGE_FULL_RECYCLE, 0, 0, null);
							} else {
								UtilLog.e("VideoRecorder",
										"*****:folder full recycle set mSdcardFreeSize= "
												+ mSdcardFreeSize
												+ ";mIsFolderFull="
												+ mIsFolderFull);
								message2 = Message.obtain(mMainThreadHandler,
										MSG_STORAGE_FULL_NO_RECYCLE, 0, 0, null);
							}
							message2.sendToTarget();
						} else if (recordTime >= mDefaultRecordVideoLength) {
							UtilLog.e("VideoRecorder", "*****:record one finish");
							Message.obtain(mMainThreadHandler,
									MSG_RECORD_ONE_FINISH, 0, 0, null)
									.sendToTarget();
						}
					}
				}
			}
		}
	}

	public class CalculateTimerTask extends TimerTask {

		@Override
		public void run() {
			// The disk queries run on a fresh thread each second so a slow card cannot delay the
			// timer's next run.
			new Thread(getClass().getSimpleName() + "_CalculateTimerTask") {
				public void run() {
					mSdcardFreeSize = UtilRoadRecorder.getSDFreeSizeInBytes();
					mIsFolderFull = isFolderIsFull();
				};
			}.start();
		}
	}

	private void initRecordTimer() {
		mRecordTimer = new Timer(getClass().getSimpleName()
				+ "_RecordTimerTask");
		// Zero delay and a 1000 ms period; the named timer threads make each timer easy to pick
		// out in thread dumps.
		mRecordTimer.schedule(new RecordTimerTask(), 0, 1000);

		mCalculateTimer = new Timer(getClass().getSimpleName()
				+ "_CalculateTimerTask");
		mCalculateTimer.schedule(new CalculateTimerTask(), 0, 1000);
	}
}
