package com.milelia.roadrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.milelia.core.control.ControlPlayManager;
import com.milelia.core.control.ControlRecordManager;
import com.milelia.core.util.UtilSysLocationManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * 启动器（替身）：在Robolectric中充当手机运行本应用，并从标准输入读取命令操作它。
 * 手机：有摄像头（开始录像时创建应用指定的空文件），GPS开启，SD卡是 target/sdcard，
 * 播放器把卡上任何文件当作60秒的视频，新界面的SurfaceView都会得到surface。
 * 命令：tap ID / item ID N / hold ID N / type ID TEXT / back / wait S / gps KMH / call / eject / shot FILE / quit
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.CameraRecorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    /** 手机的摄像头：开始录像时创建应用指定的文件（空文件，不真正拍摄） */
    @Implements(MediaRecorder.class)
    public static class CameraRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            // The file is created after the shadow's own start, so the recorder reaches its
            // started state as usual and the app finds a real, empty file at its output path. A
            // failure to create it stops the run with an IllegalStateException.
            super.start();
            try {
                new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Default card for the interactive runner. AppTestBase swaps it for a temporary folder before
     * launch.
     */
    public File mSdcard = new File("target/sdcard").getAbsoluteFile();
    /** 应用请求的、应用以外的意图（位置设置、安装APK、网页） */
    public final List<Intent> mOutsideIntents = new ArrayList<>();
    /**
     * Controllers in the order they were opened. The last one is on top, and top() reads it.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Counts already printed, so report shows only toasts and notifications that are new since the
     * last report.
     */
    private int mToastCount = 0;
    private int mNotificationCount = 0;

    public static void main(String[] args) {
        int failures = 0;
        // The process exit code equals the number of failures, so a clean session exits with 0.
        for (Failure failure : JUnitCore.runClasses(Phone.class).getFailures()) {
            System.out.println(failure.getTrace());
            failures++;
        }
        System.exit(failures);
    }

    @Test
    public void run() throws IOException {
        launch();
        // One second of time lets timed startup work run before the first command is read.
        command("wait 1");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        // The session ends when the app has no activity left, input ends, or a "quit" line
        // arrives.
        while (top() != null && (line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (line.trim().length() == 0) {
                continue;
            }
            try {
                command(line.trim());
            } catch (RuntimeException e) {
                System.out.println("? " + e);
                report();
            }
        }
        quit();
    }

    /** 开机：准备好摄像头、SD卡和播放器，像桌面一样启动GuideActivity */
    public void launch() {
        // Reports camera hardware as present to the app.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        mSdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(mSdcard.toPath());
        // Block counts come from the real folder's disk, so StatFs inside the app reports the
        // host's actual total and free space.
        int blocks = (int) (mSdcard.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        int freeBlocks = (int) (mSdcard.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(mSdcard, blocks, freeBlocks, freeBlocks);
        // Every media source reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        start(new Intent(Intent.ACTION_MAIN).setClass(mApp, GuideActivity.class));
        report();
    }

    /** 执行一条命令，然后报告屏幕 */
    public void command(String line) {
        // The limit of 3 keeps spaces inside the third word, so "type ID some text" sets the whole
        // "some text".
        String[] words = line.split(" ", 3);
        switch (words[0]) {
        case "tap":
            find(words[1]).performClick();
            break;
        case "item":
        case "hold":
            // item and hold take an adapter position as their third word.
            touchItem((AdapterView<?>) find(words[1]), Integer.parseInt(words[2]), words[0].equals("hold"));
            break;
        case "type":
            ((TextView) find(words[1])).setText(words.length > 2 ? words[2] : "");
            break;
        case "back":
            // Back goes to a dialog first when one is showing, as on a device.
            if (topDialog() != null) {
                topDialog().onBackPressed();
            } else {
                top().onBackPressed();
            }
            break;
        case "wait":
            // Each step sleeps 100 ms of real time and advances the looper 100 ms, so "wait 2"
            // runs 20 steps. Background threads get real time while main-thread timers move in
            // step with them.
            for (int i = 0; i < Integer.parseInt(words[1]) * 10; ++i) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            break;
        case "gps":
            Location location = new Location(LocationManager.GPS_PROVIDER);
            // Converts km/h to m/s: 36 km/h becomes 10 m/s.
            location.setSpeed(Float.parseFloat(words[1]) / 3.6f);
            location.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
            break;
        case "call":
            // Sends only the ringing state, which UtilPhoneStatusReceiver maps to 1.
            mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
            break;
        case "eject":
            // Sends only the removal action, which UtilSdcardListener maps to 2.
            mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(mSdcard)));
            break;
        case "shot":
            shot(new File(words[1]));
            break;
        default:
            throw new IllegalArgumentException("unknown command: " + words[0]);
        }
        // Advances 100 ms so work posted by the command runs before the report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        report();
    }

    /** 点击（或长按）列表中第N项的中心 */
    private void touchItem(AdapterView<?> list, int position, boolean hold) {
        // Child index is counted from the first visible item, so the item must be on screen. With
        // first visible 3, position 5 is child 2.
        View item = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout gives a long click. A tap waits past the tap timeout
        // but well short of a long press. Both add 100 ms.
        int pressTime = hold ? ViewConfiguration.getLongPressTimeout() : ViewConfiguration.getTapTimeout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pressTime + 100));
        long upTime = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** 顶层窗口存为PNG */
    private void shot(File file) {
        // Draws the dialog's window if one is showing, otherwise the activity's window, at its
        // laid-out size.
        View decor = (topDialog() != null ? topDialog().getWindow() : top().getWindow()).getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("shot: " + file.getAbsolutePath());
    }

    /** 按id名找控件：先在顶层对话框中找，再在顶层界面中找 */
    public View find(String name) {
        // App ids are tried first, then framework ids under "android".
        int id = mApp.getResources().getIdentifier(name, "id", mApp.getPackageName());
        if (id == 0) {
            id = mApp.getResources().getIdentifier(name, "id", "android");
        }
        // The dialog is searched first, so its views win over views with the same id in the
        // activity beneath.
        View view = topDialog() != null ? topDialog().findViewById(id) : null;
        if (view == null) {
            view = top().findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + name);
        }
        return view;
    }

    public Activity top() {
        // Null means the app has no activity left, which reports show as "app closed".
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** 顶层界面上显示着的最后一个对话框 */
    public Dialog topDialog() {
        // ShadowDialog keeps every dialog shown during the test, so the list is scanned newest
        // first.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; --i) {
            Context context = dialogs.get(i).getContext();
            // Unwraps wrapper contexts until it reaches an Activity, so dialogs belonging to
            // activities below the top are skipped.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && context == top()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** 像Android一样打开应用要打开的界面，结束已经finish的界面，其它意图只打印出来 */
    private void settle() {
        while (true) {
            // Repeats until no started intent is pending and no activity is finishing, because
            // starting or finishing one can queue more of either.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(mApp).getNextStartedActivity();
            if (intent != null) {
                // Only intents naming a component in this app's package open activities here.
                // Implicit intents and intents for other packages are recorded in mOutsideIntents.
                if (intent.getComponent() != null && mApp.getPackageName().equals(intent.getComponent().getPackageName())) {
                    start(intent);
                } else {
                    mOutsideIntents.add(intent);
                    System.out.println("intent: " + intent.toUri(0));
                }
                continue;
            }
            ActivityController<? extends Activity> finished = null;
            // Takes the last finishing controller in stack order; others are handled on later
            // passes.
            for (ActivityController<? extends Activity> controller : mStack) {
                if (controller.get().isFinishing()) {
                    finished = controller;
                }
            }
            if (finished == null) {
                return;
            }
            // When the top finishes, it is paused, the activity beneath is restarted and resumed,
            // and only then is the finished one stopped and destroyed. This matches Android's
            // order. Lower activities are only removed and torn down.
            boolean wasTop = finished.get() == top();
            if (wasTop) {
                finished.pause();
            }
            mStack.remove(finished);
            if (wasTop && top() != null) {
                mStack.get(mStack.size() - 1).restart().resume();
            }
            finished.stop().destroy();
            System.out.println("finished " + finished.get().getClass().getSimpleName());
        }
    }

    private void start(Intent intent) {
        Class<? extends Activity> activityClass;
        try {
            // The intent must name a component.
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The covered activity is paused before the new one is created and stopped after it is
        // shown, as on a device.
        ActivityController<? extends Activity> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (below != null) {
            below.pause();
        }
        // setup() takes the new activity through create, start and resume to visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        mStack.add(controller);
        // Robolectric's SurfaceView never creates a surface itself, so created and changed are
        // called by hand. Code waiting for a surface, such as a camera preview or player, can then
        // proceed. The callback list is copied so callbacks may register or remove others.
        for (SurfaceView surfaceView : surfaceViews(controller.get().getWindow().getDecorView(), new ArrayList<>())) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, surfaceView.getWidth(), surfaceView.getHeight());
            }
        }
        if (below != null) {
            below.stop();
        }
        System.out.println("opened " + activityClass.getSimpleName());
    }

    /**
     * Depth-first search that adds to and returns the list it is given.
     */
    private static List<SurfaceView> surfaceViews(View view, List<SurfaceView> found) {
        if (view instanceof SurfaceView) {
            found.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                surfaceViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** 打印顶层界面、屏幕上的文字（对话框的在前）、新的提示和通知 */
    private void report() {
        // Settles first, so the report describes the screen after any pending navigation.
        settle();
        System.out.println("[" + (top() == null ? "app closed" : top().getClass().getSimpleName()) + "]");
        if (topDialog() != null) {
            printTexts(topDialog().getWindow().getDecorView(), "  dialog ");
        }
        if (top() != null) {
            printTexts(top().getWindow().getDecorView(), "  ");
        }
        // If several toasts appeared since the last report, only the latest text is printed.
        if (ShadowToast.shownToastCount() > mToastCount) {
            mToastCount = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Notification> notifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The counter moves past each printed notification, so later reports start after it.
        for (; mNotificationCount < notifications.size(); ++mNotificationCount) {
            Notification notification = notifications.get(mNotificationCount);
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private void printTexts(View view, String prefix) {
        // Hidden subtrees are skipped, so gone or invisible views print nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views with an id get their resource entry name as a prefix, e.g. "time_textview:
            // ...".
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            System.out.println(prefix + id + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                printTexts(((ViewGroup) view).getChildAt(i), prefix);
            }
        }
    }

    /** 关机：关闭所有界面，释放应用的单例 */
    public void quit() {
        if (top() != null) {
            // Only the top activity is resumed, so only it needs pausing and stopping. The rest
            // were stopped when covered, and all are then destroyed from the top down.
            mStack.get(mStack.size() - 1).pause().stop();
        }
        while (top() != null) {
            mStack.remove(mStack.size() - 1).destroy();
        }
        // Releasing these singletons keeps one phone's state out of the next test.
        ControlRecordManager.destory();
        ControlPlayManager.destory();
        UtilSysLocationManager.destory();
    }
}
