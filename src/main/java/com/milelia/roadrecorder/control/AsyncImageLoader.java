/*
 * Loads video thumbnails off the main thread and caches them by file path behind soft references,
 * so the garbage collector can reclaim them under memory pressure. loadImage returns a
 * still-reachable cached bitmap at once. Otherwise it returns null and starts a worker thread that
 * builds and scales the thumbnail, stores it in the cache and posts it to a main-looper Handler,
 * which hands it to the caller's ImageCallBack. The cache is written by those workers and read on
 * the caller's thread.
 */
package com.milelia.roadrecorder.control;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** 
 * 异步加载视频缩略图 
 */
public class AsyncImageLoader {
    private Activity mContext;
    private Map<String, SoftReference<Bitmap>> mImageCache = null;

    public interface ImageCallBack {
        public void setImage(ImageView v, Bitmap result);
    }

    public AsyncImageLoader(Activity context) {
        mContext = context;
        mImageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());// 加载线程写，主线程读
    }

    /** 
     * 视频缩略图异步读取 
     */
    public Bitmap loadImage(final ImageView imageView, final String path, final int width, final int height,
            final ImageCallBack imageCallBack) {
        SoftReference<Bitmap> softRf = null;

        Bitmap bitmap = null;
        // A cached entry whose reference has been cleared yields a null bitmap here, which falls
        // through to a fresh load just like a missing path.
        if (mImageCache.containsKey(path)) {
            softRf = mImageCache.get(path);
            bitmap = softRf.get();
        }
        if (null == bitmap) {
            // Bound to the main looper so the callback, and any ImageView update inside it, runs
            // on the UI thread rather than on the worker.
            final Handler myHandler = new Handler(mContext.getMainLooper()) {
                @Override
                public void handleMessage(final Message msg) {
                    imageCallBack.setImage(imageView, (Bitmap) msg.obj);
                }
            };
            Thread loadImageThread = new Thread(getClass().getSimpleName() + "_loadImage") {
                @Override
                public void run() {
                    try {
                        final Bitmap result = getVideoThumbnail(path, width, height);
                        // A failed extraction caches a reference to null, so the next call for
                        // that path loads again.
                        mImageCache.put(path, new SoftReference<Bitmap>(result));
                        final Message msg = myHandler.obtainMessage(0, result);
                        myHandler.sendMessage(msg);
                    } catch (Exception e) {
                    }
                }
            };
            loadImageThread.start();
        }

        return bitmap;
    }

    /** 
     * 创建视频缩略图 
     */
    private Bitmap getVideoThumbnail(String filePath, int width,
            int height) {
        Bitmap bitmap = null;
        try {

            bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            // Scales and centre-crops to width by height; OPTIONS_RECYCLE_INPUT lets the full-size
            // intermediate bitmap be recycled.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } catch (Exception e) {
        }
        return bitmap;
    }

}
