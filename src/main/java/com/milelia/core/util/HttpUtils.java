/*
 * Talks to the server over HTTP in two ways: a form-encoded POST whose reply body comes back as
 * text, and a download that streams a response into a file under external storage. Both pass their
 * URL through getServerUrl, so a "roadrecorder.server" system property sends every request to
 * another scheme, host and port while keeping the path and query. Both copy response bodies
 * through UtilRoadRecorder.copyStream, which closes the streams it is handed.
 */
package com.milelia.core.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 与服务器通信：POST请求与文件下载
 */
public class HttpUtils {

    /**
     * Used as both the connect timeout and the read timeout, in milliseconds: 10 seconds each.
     */
    private static final int TIMEOUT = 10000;

    /**
     * 服务器地址设置：系统属性 roadrecorder.server 存在时，替换地址中的协议、主机和端口
     */
    private static URL getServerUrl(String url) throws IOException {
        String server = System.getProperty("roadrecorder.server");
        if (server != null && server.length() > 0) {
            url = server + url.substring(url.indexOf('/', url.indexOf("://") + 3));
        }
        return new URL(url);
    }

    /**
     * 以UTF-8表单方式POST参数（params为null时无内容），返回服务器的应答
     */
    public static String sendPostRequest(String url, Map<String, String> params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) getServerUrl(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod("POST");
        try {
            // With null params no body is written, so the POST goes out with no content.
            if (params != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // Keys and values are each percent-encoded as UTF-8, and pairs are joined with
                    // '&' only between entries, e.g. {a=1, b=x y} gives "a=1&b=x+y". Map order
                    // decides pair order.
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                // HttpURLConnection refuses getOutputStream unless doOutput is set first.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // Any HTTP error status surfaces here as an IOException from getInputStream, which
            // reaches the caller. copyStream closes both streams once the body is fully read.
            UtilRoadRecorder.copyStream(conn.getInputStream(), result);
            return result.toString("UTF-8");
        } finally {
            // Placed in finally so the connection is released whether the reply was read or an
            // exception escapes.
            conn.disconnect();
        }
    }

    /**
     * 下载文件到SD卡的 path 目录下的 name 文件，成功返回0，失败返回-1
     */
    public static int downloadFile(String url, String path, String name) {
        try {
            // The path is appended to the storage root as a plain string, so it must begin with a
            // separator, e.g. "/VRecord". The result of mkdirs is not checked; if the folder is
            // missing, opening the output file fails and the method returns -1.
            File folder = new File(Environment.getExternalStorageDirectory() + path);
            folder.mkdirs();
            HttpURLConnection conn = (HttpURLConnection) getServerUrl(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            try {
                InputStream in = conn.getInputStream();
                try {
                    // copyStream already closes both streams, so the close in the finally below is
                    // a second close of the same input.
                    UtilRoadRecorder.copyStream(in, new FileOutputStream(new File(folder, name)));
                } finally {
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
            return 0;
        } catch (IOException e) {
            UtilLog.e("HttpUtils", "downloadFile failed: " + e);
            return -1;
        }
    }
}
