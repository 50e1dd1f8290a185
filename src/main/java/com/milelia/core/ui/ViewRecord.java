/*
 * Builds and runs the camera recording screen: it inflates the layout, hands the preview surface
 * to the ControlRecordManager singleton and registers a callback listener for recording events.
 * The record button starts or stops recording based on mIsRecording. Before starting, it checks
 * free space and folder state. Outcomes that need a dialog are posted as messages to a Handler on
 * the main looper. For the recycle case, that Handler runs a deletion thread whose completion
 * message restarts recording unless onStop has set mIsStopped. Nothing happens in startRecord or
 * stopRecord until initView has found the record button.
 */
package com.milelia.core.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milelia.core.control.ControlRecordListener;
import com.milelia.core.control.ControlRecordManager;
import com.milelia.core.model.ModelConst;
import com.milelia.core.model.ModelSubtitlesInfo;
import com.milelia.core.util.UtilForbidDaulClick;
import com.milelia.core.util.UtilLog;
import com.milelia.core.util.UtilRoadRecorder;
import com.milelia.core.util.UtilSysLocationManager;
import com.milelia.roadrecorder.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 记录view
 */
public class ViewRecord {

    /**
     * Message codes for the main-looper Handler built in initMainLooperHandler; each value selects
     * one dialog or action in its switch.
     */
    private static final int MSG_GET_CAMERA_FAILED  = 1;
    private static final int MSG_STORAGE_DEFICIENT = 2;
    private static final int MSG_RECORD_RECYCLE_SET = 3;
    private static final int MSG_RECORD_RECYCLE_UNSET = 4;
    private static final int MSG_RECORD_RECYCLE_SET_DELETE_FINISH = 5;
    private Context mContext;
    private Activity mActivity;

    private ViewGroup mViewGroup;

    private RelativeLayout mTopLayout;
    private ImageView mRecordImageView;
    private ImageView mBackImageView;
    private ImageView mMoreImageView;

    private SurfaceView mSurfaceView;

    private TextView mTimeTextView;
    private TextView mTimeLengthTextView;
    private TextView mSpeedTextView;

    private ProgressDialog mWaitingProgressDialog;
    /**
     * True while the record button shows the pause icon; startRecord sets it, stopRecord clears
     * it, and the record button's click handler uses it to choose between starting and stopping.
     */
    private boolean mIsRecording = false;
    // 界面已停止（离开）：删除旧录像完成后不再开始录像
    private boolean mIsStopped = false;

    /**
     * Built on the first start failure and then reused, so repeated failures do not stack new
     * dialogs.
     */
    private ViewBaseDialog mStartFailDialog = null;

    private ViewRecordListener mListener = null;

    /**
     * Bound to the activity's main looper so messages posted from the click handler or from the
     * deletion thread are handled on the UI thread, where dialogs can be shown.
     */
    private Handler mHandler;

    public interface ViewRecordListener {

        /**
         * 返回点击
         */
        void onBackClick();

        /**
         * 更多功能点击
         */
        void onMoreClick();
    }

    /**
     * The Handler is created here, before initView can run, because initView may post
     * MSG_GET_CAMERA_FAILED to it.
     */
    public ViewRecord(Activity activity, ViewRecordListener listener) {
        mListener = listener;
        mActivity = activity;
        mHandler = initMainLooperHandler(activity);
    }

    /**
     * initialize view
     */
    public View initView() {
        // Without the camera feature, no view is inflated and no listener is set up;
        // mRecordImageView stays null, so startRecord and stopRecord do nothing.
        if (!checkCameraHardware(mActivity.getApplicationContext())) {
            return null;
        }

        // Inflated with a null parent, so the returned view is not attached to any container here.
        mViewGroup = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.record_view, null);

        mTopLayout = (RelativeLayout) mViewGroup.findViewById(R.id.subtitle_layout);

        mRecordImageView = (ImageView) mViewGroup.findViewById(R.id.record_imageview);
        mBackImageView = (ImageView) mViewGroup.findViewById(R.id.back_imageview);
        mMoreImageView = (ImageView) mViewGroup.findViewById(R.id.list_more_imageview);

        // 预览窗口
        mSurfaceView = (SurfaceView) mViewGroup.findViewById(R.id.surfaceview);

        mTimeTextView = (TextView) mViewGroup.findViewById(R.id.time_textview);
        mTimeLengthTextView = (TextView) mViewGroup.findViewById(R.id.time_legth_textview);
        mSpeedTextView = (TextView) mViewGroup.findViewById(R.id.speed_textview);

        boolean getCamera = ControlRecordManager.getInstance().initVideoRecordPreviewSurfaceView(mSurfaceView, mActivity);

        // A failed camera grab only posts a dialog message; the view is still returned and
        // listeners are still registered.
        if (!getCamera) {
            // 发送获取Camera失败的Msg
            Message msg = Message.obtain(mHandler, MSG_GET_CAMERA_FAILED, 0, 0, null);
            msg.sendToTarget();
        }

        // Routes the manager's callbacks (progress info, storage and SD card events, length limit,
        // start failure) to mRecordingListener below.
        ControlRecordManager.getInstance().initRecordingListener(mRecordingListener);

        setUpListener();
        return mViewGroup;
    }

    /**
     * 启动录像
     */
    public void startRecord() {
        // Null until initView has succeeded, so calls made before that are ignored.
        if (mRecordImageView != null) {
            /* GPS判断 */
            if (!UtilSysLocationManager.getInstance().isGpsEnabled()) {
                // A disabled GPS only produces a toast; recording still starts.
                Toast.makeText(mActivity, R.string.record_play_gps_not_set, Toast.LENGTH_SHORT).show();
            }

            // 启动录像
            ControlRecordManager.getInstance().startDrvRecord();

            mRecordImageView.setImageResource(R.drawable.ic_suspend);
            mIsRecording = true;
        }
    }

    /**
     * 停止录像
     */
    public void stopRecord() {
        if (mRecordImageView != null) {
            UtilLog.e("test", "==============stopRecord");
            mRecordImageView.setImageResource(R.drawable.ic_record);
            // The icon and flag are reset before the manager is told to stop, so the UI shows the
            // stopped state even when the manager call does nothing.
            mIsRecording = false;
            // 停止录像
            ControlRecordManager.getInstance().stopDrvRecord();
        }
    }

    /**
     * Must run after initView has found the three image views, since each is dereferenced here.
     */
    private void setUpListener() {
        mRecordImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Returns early whenever UtilForbidDaulClick.isFastDoubleClick() reports true, so
                // rapid taps cannot toggle recording twice.
                if (UtilForbidDaulClick.isFastDoubleClick()) {
                    return;
                }

                if (null == mActivity) {
                    return;
                }

                if (mIsRecording == false) {
                    /* 判断剩余空间是否足够
                     * 状态表,具体分为4个状态
                     * 1.剩余空间正常(空间足够 + 文件夹中没满)
                     * 2.剩余空间不足
                     * 3.文件夹满 + 设置自动覆盖
                     * 4.文件夹满 + 未设置自动覆盖
                     */

                    long sdcardFreeSize = UtilRoadRecorder.getSDFreeSizeInBytes();

                    // The free-space check comes before any folder check: for example, with free
                    // space one byte below RECORD_ALERT_STORAGE_DEFICIENT, the storage dialog is
                    // shown even if the folder is full and recycling is set.
                    if (null != mActivity && sdcardFreeSize < ModelConst.RECORD_ALERT_STORAGE_DEFICIENT) {
                        // 发送MSG_STORAGE_DEFICIENT消息
                        Message msg = Message.obtain(mHandler, MSG_STORAGE_DEFICIENT, 0, 0, null);
                        msg.sendToTarget();
                    } else {
                        // With enough space, a full folder never starts recording directly: with
                        // recycling set, the user is asked to delete old files; without it, only a
                        // warning is shown.
                        if (ControlRecordManager.getInstance().isFolderIsFull()) {
                            if (ControlRecordManager.getInstance().isRecycleRecordSet()) {
                                // 发送MSG_RECORD_RECYCLE_SET消息
                                Message msg = Message.obtain(mHandler, MSG_RECORD_RECYCLE_SET, 0, 0, null);
                                msg.sendToTarget();

                            } else {
                                // 发送MSG_RECORD_RECYCLE_UNSET消息
                                Message msg = Message.obtain(mHandler, MSG_RECORD_RECYCLE_UNSET, 0, 0, null);
                                msg.sendToTarget();
                            }
                        } else {
                            UtilLog.e("test", "==============startRecord");
                            // Only a non-full folder with enough free space starts recording
                            // straight from the click.
                            startRecord();
                        }

                    }

                } else {
                    // A tap while recording always stops, with no storage checks.
                    stopRecord();
                }

            }
        });

        // Stops recording before notifying the listener, so the caller's back handling runs with
        // recording already stopped.
        mBackImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopRecord();
                // 回调返回Event
                if (null != mListener) {
                    mListener.onBackClick();
                }
            }
        });

        mMoreImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same order as the back button: stop first, then the more-functions callback.
                stopRecord();
                // 回调更多功能Event
                if (null != mListener) {
                    mListener.onMoreClick();
                }
            }
        });
    }

    /**
     * check whether the device own camera hardware
     */
    private boolean checkCameraHardware(Context context) {
        // Returns false when context is null; otherwise returns whether the package manager
        // reports FEATURE_CAMERA.
        boolean ret = false;

        if (context != null) {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                // this device has a camera
                ret = true;
            } else {
                // no camera on this device
                ret = false;
            }
        }
        return ret;
    }

    public void onResume() {
        // Restores the manager's default settings and clears both flags; clearing mIsStopped lets
        // a deletion that finishes after resume restart recording.
        ControlRecordManager.getInstance().initDefaultSet();
        mIsRecording = false;
        mIsStopped = false;
    }

    public void onStop() {
        // Set first so that a MSG_RECORD_RECYCLE_SET_DELETE_FINISH handled after leaving the
        // screen does not start recording again.
        mIsStopped = true;
        mIsRecording = false;
        stopRecord();
    }

    /**
     * 录像状态回调
     */
    private ControlRecordListener mRecordingListener = new ControlRecordListener() {

        // Refreshes the clock, speed and elapsed-time text from each progress report.
        @Override
        public void updateInfo(ModelSubtitlesInfo info) {
            // Reports arriving before initView has found the text views, or with null info, are
            // ignored.
            if (null != info && null != mTimeTextView && null != mSpeedTextView) {
                // Formats info.mCrruentTime as a millisecond Date with the ModelConst pattern in
                // the default locale; a new formatter is made for each report.
                final SimpleDateFormat sDateFormat = new SimpleDateFormat(ModelConst.LIST_ITEM_TIME_FOMART_STRING, Locale.getDefault());
                String timeString = sDateFormat.format(new Date(info.mCrruentTime));

                mTimeTextView.setText(timeString);
                mSpeedTextView.setText(info.mVelocity + "km/h");
                // mRecordTime is in milliseconds and is cut to whole seconds before formatting;
                // for example, 65500 becomes 65.
                mTimeLengthTextView.setText(UtilRoadRecorder.getFormatTimeWitchSeconds(info.mRecordTime / 1000l));
            }
        }

        // Stops recording and shows a notice dialog with only a confirm button; recording is not
        // restarted afterwards.
        @Override
        public void storageFull() {
            // 录像剩余空间已满
            stopRecord();

            TextView tView = new TextView(mActivity);
            tView.setText(R.string.record_storage_full);
            tView.setTextColor(0xff3f484b);
            tView.setTextSize(18);

            new ViewBaseDialog(mActivity).setTitleText(R.string.alert_notification)
                    .setContent(tView)
                    .setFirstBtnText(R.string.alert_confirm).show();
        }

        // Deletes on a new background thread so the removal stays off the calling thread; unlike
        // the button path, recording is neither stopped nor restarted here.
        @Override
        public void storageFullDoRecycleRecord() {
            // 启动线程，进行删除文件
            new Thread(getClass().getSimpleName() + "_storageFullDoRecycleRecord") {
                public void run() {
                    ControlRecordManager.getInstance().removeLatestVideo();
                };
            }.start();
        }

        // Stops and immediately starts again, so after the length limit the button and
        // mIsRecording end in the recording state.
        @Override
        public void recordLengthFinish() {
        	UtilLog.e("test", "==============recordLengthFinish");
            stopRecord();
            startRecord();
        }

        @Override
        public void handleRecordLengthInvalid() {
            // 无需处理
        	
        }

        // A telephone event stops recording without any dialog.
        @Override
		public void handleTelephone() {
			stopRecord();
		}

		// Stops recording, then shows the SD card error notice.
		@Override
		public void handleSDcardChange() {
			stopRecord();
			
			TextView tView = new TextView(mActivity);
            tView.setText(R.string.record_sdcard_error);
            tView.setTextColor(0xff3f484b);
            tView.setTextSize(18);

            new ViewBaseDialog(mActivity).setTitleText(R.string.alert_notification)
                    .setContent(tView)
                    .setFirstBtnText(R.string.alert_confirm).show();
            
            UtilLog.e("RecordView", "handleSDcardChange");
		}

        // Stops recording, then shows the SD-card-full notice.
        @Override
        public void handleSDcardFull() {
            stopRecord();

            TextView tView = new TextView(mActivity);
            tView.setText(R.string.record_sdcard_full);
            tView.setTextColor(0xff3f484b);
            tView.setTextSize(18);

            new ViewBaseDialog(mActivity).setTitleText(R.string.alert_notification)
                    .setContent(tView)
                    .setFirstBtnText(R.string.alert_confirm).show();
            
            UtilLog.e("RecordView", "handleSDcardFull");
        }

        // Resets the button to the stopped state, then shows the start-failure notice.
        @Override
        public void handleStartRecordFail() {
        	UtilLog.e("test", "==============++++++++++++");
        	stopRecord();
        	TextView tView = new TextView(mActivity);
            tView.setText(R.string.record_start_failed);
            tView.setTextColor(0xff3f484b);
            tView.setTextSize(18);
            
            if(null == mStartFailDialog) {
            	mStartFailDialog = new ViewBaseDialog(mActivity).setTitleText(R.string.alert_notification)
            			.setContent(tView)
            			.setFirstBtnText(R.string.alert_confirm);
            } 
            
            // Shown only while the activity is not finishing and the dialog is not already
            // visible, so repeated failures show one dialog at a time.
            if(null != mActivity && !mActivity.isFinishing() 
            		&& null != mStartFailDialog && !mStartFailDialog.isShowing() ) {
            	mStartFailDialog.show();
            }
		}
    };

    /**
     * Builds the Handler that turns the message codes above into dialogs and into the
     * delete-then-restart sequence.
     */
    private Handler initMainLooperHandler(Activity activity) {
        Handler handler = new Handler(activity.getMainLooper()) {

            @Override
            public void handleMessage(final Message msg) {
                // Each message gets a fresh TextView with the same color and size as dialog
                // content; the default case leaves it unused.
                TextView tView = new TextView(mActivity);
                tView.setTextColor(0xff3f484b);
                tView.setTextSize(18);

                switch (msg.what) {
                    // The camera-failure dialog cannot be cancelled, and its confirm listener does
                    // nothing beyond closing.
                    case MSG_GET_CAMERA_FAILED:
                        /*获取Camera失败*/
                        tView.setText(R.string.record_init_get_camera_failed);

                        ViewBaseDialog vBaseDialog = new ViewBaseDialog(mActivity).setTitleText(R.string.alert_notification)
                                .setContent(tView)
                                .setFirstBtnText(R.string.alert_confirm)
                                .setOnFirstBtnClickListener(new ViewBaseDialog.OnNaviClickListener() {

                                    @Override
                                    public void onClick() {
                                    }
                                });

                        if (null != vBaseDialog && !vBaseDialog.isShowing()) {
                            vBaseDialog.setCancelable(false);
                            vBaseDialog.show();
                        }
                        break;
                    case MSG_STORAGE_DEFICIENT:
                        // 发送剩余空间不足的Dialog
                        tView.setText(R.string.record_sdcard_storage_deficient);

                        new ViewBaseDialog(mActivity).setTitleText(R.string.alert_notification)
                                .setContent(tView)
                                .setFirstBtnText(R.string.alert_confirm)
                                .setOnFirstBtnClickListener(new ViewBaseDialog.OnNaviClickListener() {

                                    @Override
                                    public void onClick() {
                                    }
                                }).show();
                        break;
                    // Confirm shows a progress dialog and deletes on a worker thread; the second
                    // button cancels and leaves the folder untouched.
                    case MSG_RECORD_RECYCLE_SET:
                        // 发送提示文件夹满，并且询问是否删除文件的dialog
                        tView.setText(R.string.record_record_check_is_recycle_set);

                        new ViewBaseDialog(mActivity).setTitleText(R.string.alert_notification)
                                .setContent(tView)
                                .setFirstBtnText(R.string.alert_confirm)
                                .setOnFirstBtnClickListener(new ViewBaseDialog.OnNaviClickListener() {

                                    @Override
                                    public void onClick() {
                                        // Created lazily on the first confirmation and reused
                                        // afterwards.
                                        if (mWaitingProgressDialog == null) {
                                            mWaitingProgressDialog = new ProgressDialog(mActivity);
                                            mWaitingProgressDialog.setMessage(mActivity.getResources().getString(R.string.record_delete_file));
                                        }

                                        // A new deletion thread starts only when the progress
                                        // dialog is not already showing.
                                        if (null != mWaitingProgressDialog && !mWaitingProgressDialog.isShowing()) {
                                            mWaitingProgressDialog.show();
                                            // 启动线程，进行删除文件
                                            new Thread(getClass().getSimpleName() + "_initMainLooperHandler") {
                                                public void run() {
                                                    // Fetches the record list before removing the latest
                                                    // video, then posts the finish message back through
                                                    // mHandler so the UI work runs on the main thread.
                                                    ControlRecordManager.getInstance().getRecordList(null);
                                                    ControlRecordManager.getInstance().removeLatestVideo();
                                                    // 发送MSG_RECORD_RECYCLE_SET_DELETE_FINISH
                                                    Message msg = Message.obtain(mHandler, MSG_RECORD_RECYCLE_SET_DELETE_FINISH, 0, 0, null);
                                                    msg.sendToTarget();
                                                };
                                            }.start();
                                        }
                                    }
                                }).setSecondBtnText(R.string.alert_cancel).show();
                        break;
                    case MSG_RECORD_RECYCLE_UNSET:
                        // 发送提示文件已满的弹窗
                        tView.setText(R.string.record_record_check_is_recycle_unset);

                        new ViewBaseDialog(mActivity).setTitleText(R.string.alert_notification)
                                .setContent(tView)
                                .setFirstBtnText(R.string.alert_confirm)
                                .setOnFirstBtnClickListener(new ViewBaseDialog.OnNaviClickListener() {

                                    @Override
                                    public void onClick() {
                                    }
                                }).show();
                        break;
                    // After deletion, recording restarts unless onStop has run in the meantime;
                    // the progress dialog is dismissed either way.
                    case MSG_RECORD_RECYCLE_SET_DELETE_FINISH:
                    	UtilLog.e("test", "==============MSG_RECORD_RECYCLE_SET_DELETE_FINISH");
                        if (!mIsStopped) {
                            startRecord();
                        }

                        if (null != mWaitingProgressDialog && mWaitingProgressDialog.isShowing()) {
                            mWaitingProgressDialog.dismiss();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        
        return handler;
    }
}
