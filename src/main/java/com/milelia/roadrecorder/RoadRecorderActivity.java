/*
 * Hosts the landscape camera recording screen built by ViewRecord, keeps the screen awake between
 * resume and pause, and prompts for GPS when it is off. On creation it also starts two background
 * threads: one fetches the server's version code and one fetches a notification message. The
 * worker threads do no UI work themselves; they report back by posting a Message to mHandler. The
 * handler picks an action on the main thread by what code: 0 version result, 1 download finished,
 * 3 download failed, 2 notification data. Accepting the update prompt shows a progress dialog held
 * in mAlertDialog, then starts the download thread whose result dismisses that dialog.
 */
package com.milelia.roadrecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.milelia.core.model.ModelAd;
import com.milelia.core.ui.ViewRecord;
import com.milelia.core.util.HttpUtils;
import com.milelia.core.util.UtilSysLocationManager;

import java.io.File;

import org.json.JSONObject;

public class RoadRecorderActivity extends Activity {

    /**
     * Screen-bright wake lock created in onCreate, acquired in onResume and released in onPause,
     * so the display is held on only while this screen is in front.
     */
    private PowerManager.WakeLock wakeLock;
    private final static String URL_VERSION = "http://203.0.113.10/version.php";
    private final static String URL_DOWNLOAD = "http://203.0.113.10/download/";
    private final static String URL_NOTIFY = "http://203.0.113.10/ad.php";
    /**
     * Passed to HttpUtils.downloadFile together with APK_NAME, and installApk looks for the file
     * under the external storage root joined with this folder.
     */
    private final static String APK_PATH = "/rr";
    private final static String APK_NAME = "RoadRecorder.apk";
    private ViewRecord mViewRecord;
    private LinearLayout mlayout;
    /**
     * Download progress dialog; set by showDownloadDialog and dismissed by handler cases 1 and 3.
     */
    private AlertDialog mAlertDialog;

    /**
     * Built while the activity is constructed on the main thread with the no-argument constructor,
     * so it binds to the main looper and handleMessage runs where UI calls are allowed.
     */
    private UpdateHandler mHandler = new UpdateHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_road_recorder);

        mlayout = (LinearLayout) findViewById(R.id.content);

        // mListener routes the view's back and more buttons to the settings and record list
        // screens.
        mViewRecord = new ViewRecord(this, mListener);
        View drivingView = mViewRecord.initView();
        RelativeLayout.LayoutParams cameraLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cameraLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // When initView gives no view, a toast reports the missing camera and the layout keeps its
        // inflated content.
        if (drivingView != null) {
            mlayout.removeAllViews();
            mlayout.addView(drivingView, cameraLP);
        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.record_no_camera, Toast.LENGTH_SHORT).show();
        }
        PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE keeps the screen lit briefly after release, so it does not go dark the
        // instant onPause runs.
        wakeLock = pMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "WakeLockActivity");

        UtilSysLocationManager.getInstance().startNaviLocate(this);
        // Location tracking is started before the check; the dialog only offers the system
        // location settings and nothing here waits for the user's answer.
        if (!UtilSysLocationManager.getInstance().isGpsEnabled()) {
            showGPSSettingDialog();
        }

        // Both requests run on their own threads and may finish in either order; their results
        // reach the UI only through mHandler.
        checkUpdateAction();

        loadNotifyAction();

    }

    @Override
    protected void onResume() {
        // The recorder view resumes before super.onResume, mirroring onPause, which stops it after
        // super.onPause.
        if (mViewRecord != null) {
            mViewRecord.onResume();
        }
        super.onResume();

        // Acquire here and release in onPause must stay paired, because each acquire of this
        // reference-counted lock needs its own release.
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mViewRecord != null) {
            mViewRecord.onStop();
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public void onBackPressed() {
        // Only the positive button finishes the activity; the negative one just closes the dialog
        // and recording continues.
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("是否确定退出?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RoadRecorderActivity.this.finish();
                        dialog.dismiss();

                    }
                }).
                setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The back button of the recording view opens settings instead of leaving, and the more button
     * opens the record list.
     */
    private ViewRecord.ViewRecordListener mListener = new ViewRecord.ViewRecordListener()
    {
        public void onBackClick()
        {
            showRecordSetting();
        }
        public void onMoreClick()
        {
            showRecordList();
        }
    };

    private void showRecordSetting() {
        Intent intent = new Intent();
        intent.setClass(RoadRecorderActivity.this, SettingActivity.class);
        startActivity(intent);
    }

    private void showRecordList() {
        Intent intent = new Intent();
        intent.setClass(RoadRecorderActivity.this, RecordListActivity.class);
        startActivity(intent);
    }

    public void showGPSSettingDialog() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("是否开启GPS")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        //转到手机设置界面，用户设置GPS
                        try{
                            // Opening the location settings screen can throw when no activity
                            // handles it; the catch turns that into a toast instead of a crash.
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent); //设置完成后返回到原来的界面
                        }catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "没有找到GPS", Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                }).
                setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 弹出更新对话框
     */
    public void showUpdateDialog() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("客户端有新版本，是否更新？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        try{
                            // Any exception while building the progress dialog or starting the
                            // download is reported as a failed update.
                            showDownloadDialog();
                        }catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "更新失败", Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                }).
                setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * 更新 APK
     */
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RoadRecorderActivity.this);
        builder.setTitle("下载APK中...");

        final LayoutInflater inflater = LayoutInflater.from(RoadRecorderActivity.this);
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        builder.setView(v);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Kept in a field so the handler can dismiss it when the download thread reports back; the
        // cancel button only closes the dialog and does not stop the thread.
        mAlertDialog = builder.create();
        mAlertDialog.show();

        // Started after show() so mAlertDialog is already set when a result message reaches the
        // handler.
        loadUpdateAction();
    }

    /**
     * 获取当前客户端版本信息
     */
    private int getVersionCode() {
        // Stays 0 when the package lookup fails, which then differs from any nonzero server
        // version and triggers the update prompt.
        int versionCode = 0;
        try {
            PackageInfo pi = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private void checkUpdateAction() {
        CheckUpdateThread checkUpdateThread = new CheckUpdateThread();
        new Thread(checkUpdateThread).start();
    }

    private void loadUpdateAction() {
        DownloadApkThread downloadApkThread = new DownloadApkThread();
        new Thread(downloadApkThread).start();
    }

    private void loadNotifyAction() {
        NotifyThread notifyThread = new NotifyThread();
        new Thread(notifyThread).start();
    }

    /**
     * A non-empty url is opened by whatever app handles ACTION_VIEW for it; otherwise tapping the
     * notification brings up this activity.
     */
    private void showAdNotificaction(String titile, String content, String url) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); //获取通知管理器
        Notification notification = new Notification(); //new一个Notification出来
        notification.icon = R.drawable.icon_camera; //通知中显示的图标
        notification.tickerText = "安途行车记录"; //通知中显示的文字
        notification.defaults = Notification.DEFAULT_SOUND; //默认通知声音
        notification.audioStreamType = Notification.STREAM_DEFAULT; //调用系统自带的声音
        Intent intent;
        if ( url != null && url.length() > 0 ) {
            Uri uri = Uri.parse(url);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            intent = new Intent(this, RoadRecorderActivity.class);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        notification.setLatestEventInfo(RoadRecorderActivity.this, titile, content, pendingIntent);
        // Fixed id 1, so each new notification replaces the previous one instead of stacking.
        manager.notify(1, notification);
    }

    private void installApk() {
        // Built from the external storage root, APK_PATH and APK_NAME; nothing happens when the
        // file is absent.
        File apkfile = new File(Environment.getExternalStorageDirectory() + APK_PATH, APK_NAME);

        if (apkfile.exists()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Needed because the installer is started from the application context, which is not
            // an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
            getApplicationContext().startActivity(i);
        }
    }

    class CheckUpdateThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            // What 0 is sent even when the request or parsing fails; obj then stays null and
            // handler case 0 ignores it.
            msg.what = 0;
            try {
                String result = HttpUtils.sendPostRequest(URL_VERSION, null);

                JSONObject json = new JSONObject(result);
                if (json.has("data")) {
                    // Autoboxed to Integer, which case 0 unboxes for the comparison with the
                    // installed version.
                    msg.obj = json.getInt("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHandler.sendMessage(msg);
        }
    }

    class DownloadApkThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                // A return of 0 from downloadFile counts as success and sends what 1; any other
                // value sends what 3.
                int result = HttpUtils.downloadFile(URL_DOWNLOAD + APK_NAME, APK_PATH, APK_NAME);
                if (result == 0) {
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                } else {
                    msg.what = 3;
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class NotifyThread implements Runnable {
        @Override
        public void run() {
            // Each ModelAd setter is called only when its key is present in the data object.
            Message msg = new Message();
            msg.what = 2;
            try {
                String result = HttpUtils.sendPostRequest(URL_NOTIFY, null);

                JSONObject json = new JSONObject(result);
                if (json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    ModelAd model = new ModelAd();
                    if ( data.has("id")) {
                        model.setId(data.getString("id"));
                    }
                    if ( data.has("title")) {
                        model.setTitle(data.getString("title"));
                    }
                    if ( data.has("content")) {
                        model.setContent(data.getString("content"));
                    }
                    if ( data.has("url")) {
                        model.setUrl(data.getString("url"));
                    }
                    if ( data.has("time")) {
                        model.setTime(data.getString("time"));
                    }
                    // obj stays null when the response has no data object or fails to parse, so
                    // case 2 shows nothing.
                    msg.obj = model;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHandler.sendMessage(msg);
        }
    }

    @SuppressLint("HandlerLeak")
    class UpdateHandler extends Handler {
        /**
         * Binds to the looper of the constructing thread; only this constructor is called in this
         * class.
         */
        public UpdateHandler() {
        }

        public UpdateHandler(Looper looper) {
            super(looper);
        }

        // 处理后台线程发来的消息
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if ( msg.obj != null ) {
                        // isFinishing stops the dialog from appearing while the activity closes.
                        // Any difference prompts: installed 5 with server 6 prompts, and so does
                        // server 4.
                        if (!isFinishing() && getVersionCode() != (Integer)msg.obj) {
                            showUpdateDialog();
                        }
                    }
                    break;
                case 1:
                    // Dismisses the progress dialog first, then hands the downloaded file to the
                    // system installer.
                    mAlertDialog.dismiss();
                    Toast.makeText(RoadRecorderActivity.this, "下载apk成功，准备安装", Toast.LENGTH_LONG).show();
                    installApk();
                    break;
                case 3:
                    mAlertDialog.dismiss();
                    Toast.makeText(RoadRecorderActivity.this, "更新失败", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    // Title, content and url come straight from the ModelAd built in NotifyThread.
                    if ( msg.obj != null && msg.obj instanceof ModelAd) {
                        ModelAd model = (ModelAd)msg.obj;
                        showAdNotificaction(model.getTitle(), model.getContent(), model.getUrl());
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
