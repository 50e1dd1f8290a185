/*
 * Runs the app against a local HTTP server started for each test on a free loopback port. The
 * server's single context records every request's path and body, then answers from mAnswers or
 * with 404. setUp passes the server's address in the roadrecorder.server system property, so
 * answers must be put in the map before launch. Tests cover the version check with APK download
 * and install intent, the ad notification, and posting feedback; they poll with waitUntil because
 * replies arrive later.
 */
package com.milelia.roadrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** 更新、通知、反馈，对测试在本机启动的服务器 */
public class ServerTest extends AppTestBase {

    /** 路径 → 服务器的应答，没有的是404 */
    private final Map<String, String> mAnswers = new HashMap<>();

    /** 服务器收到的请求：路径和内容 */
    private final List<String> mRequests = new ArrayList<>();

    private HttpServer mServer;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, read back from getAddress once the server
        // starts; a backlog of 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The handler runs on the server's thread while tests read the list, so additions are
            // made under its lock.
            synchronized (mRequests) {
                // Each entry is the path, a space, then the UTF-8 body, e.g. "/feedback.php
                // title=..."; the feedback test strips that 14-character prefix.
                mRequests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            String answer = mAnswers.get(path);
            byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows; it is used for every empty
            // answer, including each 404, otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        System.setProperty("roadrecorder.server", "http://127.0.0.1:" + mServer.getAddress().getPort());
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /** 等后台线程和服务器（服务器第一次应答可能要几秒），最多10秒 */
    private void waitUntil(BooleanSupplier done) {
        // The condition is checked before each wait, so one already true costs none; after ten
        // waits it gives up without failing, leaving the next assertions to report the failure.
        for (int i = 0; i < 10 && !done.getAsBoolean(); ++i) {
            mPhone.command("wait 1");
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aNewerVersionOffersTheUpdateThatDownloadsAndInstallsTheApk() throws IOException {
        // A version of 2 must bring the update dialog, while the other test's 1 brings none.
        mAnswers.put("/version.php", "{\"data\": 2}");
        mAnswers.put("/download/RoadRecorder.apk", "apk bytes");
        mPhone.launch();
        waitUntil(() -> mPhone.topDialog() != null);
        assertTrue(dialogText().contains("客户端有新版本，是否更新？"));
        mPhone.command("tap button1");
        // The install intent is the signal that the download has finished, after which the APK's
        // bytes must match the served body.
        waitUntil(() -> !mPhone.mOutsideIntents.isEmpty());
        File apk = new File(mPhone.mSdcard, "rr/RoadRecorder.apk");
        assertEquals("apk bytes", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        Intent install = mPhone.mOutsideIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the downloaded file as a file URI with the APK MIME type.
        assertEquals("file://" + apk.getPath(), install.getDataString());
    }

    @Test
    public void theAppsOwnVersionShowsNoDialogAndAnAdBecomesANotification() {
        mAnswers.put("/version.php", "{\"data\": 1}");
        mAnswers.put("/ad.php", "{\"data\": {\"id\": \"7\", \"title\": \"新功能\", \"content\": \"欢迎试用\","
                + " \"url\": \"http://127.0.0.1/ad\", \"time\": \"2026-12-01\"}}");
        mPhone.launch();
        // Waits for the notification and for both requests, version and ad, then for one more
        // second before checking that no update dialog appeared.
        waitUntil(() -> !notifications().isEmpty() && mRequests.size() == 2);
        mPhone.command("wait 1");
        assertNull(mPhone.topDialog());
        List<Notification> notifications = notifications();
        assertEquals(1, notifications.size());
        assertEquals("新功能", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("欢迎试用", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("http://127.0.0.1/ad",
                shadowOf(notifications.get(0).contentIntent).getSavedIntent().getDataString());
    }

    /**
     * Reaches feedback from the recorder: back_imageview opens settings, card index 3 opens More,
     * and its feedback entry opens FeedbackActivity.
     */
    private void openFeedback() {
        mPhone.launch();
        mPhone.command("wait 1");
        mPhone.command("tap back_imageview");
        mPhone.command("item horiontal_list_view 3");
        mPhone.command("tap tv_more_feedback");
        assertTrue(mPhone.top() instanceof FeedbackActivity);
    }

    @Test
    public void feedbackPostsTitleContentAndContact() throws IOException {
        mAnswers.put("/feedback.php", "{\"state\": 1}");
        openFeedback();
        mPhone.command("tap fb_send");
        // Empty content is refused with a toast before any request; only one feedback post is
        // found later.
        assertEquals("内容为空", ShadowToast.getTextOfLatestToast());
        mPhone.command("type fb_title 建议");
        mPhone.command("type fb_content 录像很清楚 & 好用");
        mPhone.command("type fb_contact 138-0000");
        mPhone.command("tap fb_send");
        // Two toasts are expected: the empty-content one and the one for the server's reply.
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        List<String> feedback = new ArrayList<>();
        for (String request : mRequests) {
            if (request.startsWith("/feedback.php ")) {
                // The body is form-encoded, so decoding it lets the content with its ampersand and
                // spaces be matched as it was typed.
                feedback.add(URLDecoder.decode(request.substring(14), "UTF-8"));
            }
        }
        assertEquals(1, feedback.size());
        assertTrue(feedback.get(0).contains("title=建议"));
        assertTrue(feedback.get(0).contains("content=录像很清楚 & 好用"));
        assertTrue(feedback.get(0).contains("contact=138-0000"));
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        // A successful send closes the feedback screen and returns to More.
        assertTrue(mPhone.top() instanceof MoreActivity);
    }

    @Test
    public void feedbackFailsOnAnAnswerWithoutStateOrWithoutServer() {
        // An answer without a state field counts as failure, and the feedback screen stays open.
        mAnswers.put("/feedback.php", "{}");
        openFeedback();
        mPhone.command("type fb_content 内容");
        mPhone.command("tap fb_send");
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        assertTrue(mPhone.top() instanceof FeedbackActivity);

        // With the server stopped and the toast count reset, the same send must fail on the
        // connection and show the same failure toast.
        mServer.stop(0);
        ShadowToast.reset();
        mPhone.command("tap fb_send");
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
    }
}
