/*
 * Records video from the device's back camera into a file under a root path, while showing a live
 * preview on a SurfaceView. The constructor briefly opens a camera to build mSupportedSizeList,
 * which holds the screen-matched size first, then 640x480, then every supported preview size
 * sorted widest first. The surface callbacks open the camera, start the preview and release the
 * camera. startRecord configures a MediaRecorder on the shared mCamera and starts it. Whenever
 * starting or recording fails, RetryStart moves mSizeIndex through the list until one size works
 * or the list runs out. The camera must be unlocked while the recorder owns it, and relocked when
 * the recorder is released.
 */
package com.milelia.core.control;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.milelia.core.model.ModelConst;
import com.milelia.core.util.UtilGraphics;
import com.milelia.core.util.UtilLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ControlRecorder implements SurfaceHolder.Callback, MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener {
    private static final String TAG = "BNVideoRecorder";
    private static final int VEDIO_SIZE_TYPE_HIGH = 0;
    private static final int VEDIO_SIZE_TYPE_LOW = 1;
    private static final int VEDIO_SIZE_TYPE_OPTIMAL = 2;
    private static final int VEDIO_SIZE_TYPE_DEFAULT = 3;

    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;

    private static final String RECORD_FILE_PATH_SUFFIX = "-v.mp4";

    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private SurfaceView mSurfaceView;
    private Camera.Parameters mParameters;
    private MediaRecorder mMediaRecorder;

    private Context mContext;

    private boolean mPreviewing = false;

    private boolean mIsRecording = false;
    private String mFileAbsolutePath;
    private String mFilePath;
    private String mRootPath;
    /**
     * Set by getCameraInstance to the last back-facing camera found; stays 0 when none is
     * back-facing.
     */
    private int mCameraId = 0;
    /**
     * Cleared only by the constructor's camera probe; initSurfaceView reports it to the caller.
     */
    boolean mGetCameraSuccess = true;

    private int mVedioSizeType = VEDIO_SIZE_TYPE_HIGH;
    /**
     * -1 means the first attempt, which uses the high-quality CamcorderProfile. Values from 0
     * upward index mSupportedSizeList and select an explicit size with 3GPP encoding.
     */
    private int mSizeIndex = -1;
    /**
     * Width and height used for both the preview and the recording; the constructor fills them
     * from the optimal size.
     */
    private int mSizeWidth = 0;
    private int mSizeHeight = 0;
    private List<Camera.Size> mSupportedSizeList = null;
    private MediaRecordListener mListener = null;
    private Date mRecordDate;
    private Camera.Size mOptimalSize = null;

    public ControlRecorder(final String path, final Context ctx,
            final MediaRecordListener listener) {
        this.mContext = ctx;
        this.mRootPath = path;
        this.mListener = listener;
        initScreenSize();
    }

    /**
     * Scans all cameras and keeps the highest-numbered back-facing one; with none, camera 0 is
     * opened. Any failure to open is swallowed, so the caller gets null.
     */
    public Camera getCameraInstance() {
        Camera camera = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                int num = Camera.getNumberOfCameras();
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int backCameraId = 0;
                for (int i = 0; i < num; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        backCameraId = i;
                        mCameraId = backCameraId;
                    }
                }
                camera = Camera.open(backCameraId);
            } else {
                camera = Camera.open();
            }
        } catch (final Exception e) {
        }
        return camera;
    }

    /**
     * The probe camera is released at the end, so surfaceCreated can open its own instance later.
     * All exceptions are swallowed, and the size fields then stay at 0.
     */
    private void initScreenSize() {
        try {
            Camera camera = getCameraInstance();
            if (camera == null) {
                mGetCameraSuccess = false;
            }
            mSupportedSizeList = camera.getParameters()
                    .getSupportedPreviewSizes();
            // Falls back to 640x480 when there is no context, window manager or display.
            int width = DEFAULT_WIDTH;
            int height = DEFAULT_HEIGHT;

            if (mContext != null) {
                Display display = null;
                WindowManager wm = (WindowManager) mContext
                        .getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    display = wm.getDefaultDisplay();
                    if (display != null) {
                        width = display.getWidth();
                        height = display.getHeight();
                    }
                }
            }

            // Sorting comes before the two insertions, so those two entries stay at the front and
            // are tried first on retry.
            Collections.sort(mSupportedSizeList, new ComparatorUtil());
            mOptimalSize = UtilGraphics.getOptimalPreviewSize(mSupportedSizeList,
                    width, height);
            UtilLog.e(TAG, "Optimal screen width(" + mOptimalSize.width
                    + ") height(" + mOptimalSize.height + ")");
            mSizeWidth = mOptimalSize.width;
            mSizeHeight = mOptimalSize.height;

            mSupportedSizeList.add(0, mOptimalSize);
            mOptimalSize = camera.new Size(DEFAULT_WIDTH, DEFAULT_HEIGHT);// 新对象：列表第一项仍是最佳尺寸
            mSupportedSizeList.add(1, mOptimalSize);
            camera.release();

        } catch (final Exception e) {
        }

    }

    /**
     * Must be called before the surface exists, or the callbacks that open the camera never
     * arrive. PUSH_BUFFERS is the surface type older platforms need for a camera preview.
     */
    public boolean initSurfaceView(final SurfaceView surfaceView) {
        if (surfaceView != null) {
            mSurfaceView = surfaceView;
            mSurfaceView.setZOrderMediaOverlay(true);
            mSurfaceHolder = mSurfaceView.getHolder();
            mSurfaceHolder.addCallback(this);
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        return mGetCameraSuccess;
    }

    public boolean prepareVideoRecorder(final Date date) {
        mRecordDate = new Date(date.getTime());
        // The root path is joined directly to the formatted date. The file lands inside that
        // directory only if the path ends with a separator.
        mFilePath = mRootPath
                + new SimpleDateFormat(ModelConst.KEY_SAVE_RECORD_FILE_TIME_FOMART_STRING, Locale.getDefault())
                .format(date);
        mFileAbsolutePath = mFilePath + RECORD_FILE_PATH_SUFFIX;
        // Only the root directory is created; the file itself is created by MediaRecorder.
        File fout = new File(mRootPath);
        if (!fout.exists()) {
            fout.mkdirs();
        }
        return prepareRecordWithStatus();
    }

    /**
     * A false return from prepare reports failure at once. An exception from prepare or start goes
     * to RetryStart, which tries other sizes.
     */
    public void startRecord(final Date date) {
        try {
            if (prepareVideoRecorder(date)) {
                mMediaRecorder.start();
                mIsRecording = true;

            } else {
                if (mListener != null) {
                    mListener.startRecordFail();
                }
            }
        } catch (final Exception e) {
            RetryStart();
        }

    }

    /**
     * Deletes any partial output file, then walks the size list. Example with the list [optimal,
     * 640x480, 1920x1080, …]: the first failure sets index 0 and retries at the optimal size
     * without a profile. The next failure tries 640x480, then 1920x1080, and so on. When the index
     * reaches size(), it resets to -1 and notifies the listener. The method recurses through its
     * own catch blocks and through onError.
     */
    private void RetryStart() {
        try {
            File file = new File(mFileAbsolutePath);
            if (file.exists()) {
                file.delete();
            }

        } catch (Exception e) {
        }
        // With no size list, only a single 640x480 retry is made. mSizeIndex moves from -1 to 0,
        // so the next failure takes the else branch and reports failure.
        if(mSupportedSizeList == null || mSupportedSizeList.size() == 0) {
            if(mSizeIndex == -1) {
                mSizeWidth = DEFAULT_WIDTH;
                mSizeHeight = DEFAULT_HEIGHT;
                mSizeIndex ++;
                releaseMediaRecorder();
                try {
                    prepareRecordWithStatus();
                    mMediaRecorder.start();
                    mIsRecording = true;
                } catch (final Exception e) {
                    RetryStart();
                }
            } else {
                mSizeIndex = -1;
                if (mListener != null) {
                    mListener.startRecordFail();

                }
            }
        } else {
            mSizeIndex++;
            UtilLog.e(TAG, "RetryStart mSizeIndex= " + mSizeIndex);
            if (mSizeIndex >= 0 && mSizeIndex < mSupportedSizeList.size()) {
                mSizeWidth = mSupportedSizeList.get(mSizeIndex).width;
                mSizeHeight = mSupportedSizeList.get(mSizeIndex).height;

                releaseMediaRecorder();
                try {
                    prepareRecordWithStatus();
                    mMediaRecorder.start();
                    mIsRecording = true;
                } catch (final Exception e) {
                    RetryStart();
                }
            } else {
                mSizeIndex = -1;
                if (mListener != null) {
                    UtilLog.e(TAG, "RetryStart startRecordFail");
                    mListener.startRecordFail();

                }
            }
        }

    }

    public void stopRecord() {
        UtilLog.e(TAG, "stopRecord()");
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
                // Listeners are cleared before release, so no error or info callback runs
                // RetryStart on a recorder that is being torn down.
                mMediaRecorder.setOnErrorListener(null);
                mMediaRecorder.setOnInfoListener(null);
                releaseMediaRecorder();
                if (mIsRecording) {
                    mIsRecording = false;

                }
            }
        } catch (final Exception e) {
            releaseMediaRecorder();// stop失败（刚开始或没有数据）也要释放，重新锁定摄像头
        }

    }

    /**
     * Uses mFilePath, so prepareVideoRecorder must have run first.
     */
    public void removeInValidVideoFile() {
        File fileSrc = new File(mFilePath + RECORD_FILE_PATH_SUFFIX);
        if (fileSrc.exists()) {
            fileSrc.delete();
        }
    }

    /**
     * Sets mMediaRecorder to null, so a second call does nothing.
     */
    private void releaseMediaRecorder() {
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.reset(); // clear recorder configuration
                mMediaRecorder.release(); // release the recorder object
                mMediaRecorder = null;
                mCamera.lock(); // lock camera for later use
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Preview is stopped before release. Afterwards mCamera is null, and the next preview or
     * prepare reopens the camera through getCameraInstance.
     */
    private void releaseCamera() {
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release(); // release the camera for other
                // applications
                mCamera = null;
            }
        } catch (final Exception e) {
        }

    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        UtilLog.e(TAG, "surfaceCreated");
        try {
            // Reuses a camera that is already open, and opens one only after a destroy/create
            // cycle or on first use.
            if (mCamera == null) {
                mCamera = getCameraInstance();
            }
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            }
        } catch (final Exception e) {
        }

        mSurfaceHolder = holder;

    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format,
            final int width, final int height) {
        UtilLog.e(TAG, "surfaceChanged");

        // Ignores the change when no holder is stored, for example after surfaceDestroyed has
        // cleared it.
        if (mSurfaceHolder == null || mSurfaceHolder.getSurface() == null) {
            UtilLog.e(TAG, "surfaceChanged mSurfaceHolder == null ");
            return;
        }
        mSurfaceHolder = holder;
        if (mCamera != null) {
            // A newly created surface only needs the size and display set. A surface that is
            // resized while live stops any recording first, because the preview must restart at
            // the stored size.
            if (holder.isCreating()) {
                try {
                    setPreviewDisplay(holder);
                } catch (final Exception e) {
                }
            } else {
                stopRecord();
                try {
                    startPreview();
                } catch (final Exception e) {
                }
            }
        }

    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        UtilLog.e(TAG, "surfaceDestroyed");
        mSurfaceHolder = null;
        // Recording stops before the camera is released, because the recorder is using that
        // camera.
        if (mCamera != null) {
            stopRecord();
            releaseCamera();
        }

    }

    /**
     * On any Throwable the camera is released, leaving mCamera null for later callers.
     */
    private void setPreviewDisplay(final SurfaceHolder holder) {
        try {
            Camera.Parameters params = mCamera.getParameters();
            if (params != null) {
                params.setPreviewSize(mSizeWidth, mSizeHeight);
                mCamera.setParameters(params);
            }

            mCamera.setPreviewDisplay(holder);
        } catch (final Throwable e) {
            releaseCamera();
            UtilLog.e(TAG, "setPreviewDisplay failed");
        }
    }

    private void startPreview() throws Exception {
        UtilLog.e(TAG, "startPreview");
        if(mCamera == null) {
            mCamera = getCameraInstance();
        }
        // The preview is stopped first because the Camera API does not allow the preview size to
        // change while a preview is running.
        if (mPreviewing) {
            mCamera.stopPreview();
            mPreviewing = false;
        }

        setPreviewDisplay(mSurfaceHolder);

        try {
            mCamera.startPreview();
            mPreviewing = true;
        } catch (final Throwable e) {
            releaseCamera();
        }
    }

    public String getVideoFileSufix() {
        return RECORD_FILE_PATH_SUFFIX;
    }

    /**
     * A recorder error during recording triggers the same size fallback as a failed start.
     */
    @Override
    public void onError(final MediaRecorder mr, final int what, final int extra) {
        UtilLog.e(TAG, "onError what=" + what + " extra =" + extra);
        RetryStart();
    }

    @Override
    public void onInfo(final MediaRecorder mr, final int what, final int extra) {
        UtilLog.e(TAG, "onInfo what=" + what + " extra =" + extra);

    }

    /**
     * Calls run in the order the MediaRecorder state machine requires: camera, sources, format or
     * profile, encoders, size, output file, listeners, then prepare. Only IllegalStateException
     * and IOException are turned into false. Other exceptions reach startRecord or RetryStart.
     */
    private boolean prepareRecordWithStatus() {
        CamcorderProfile profile = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            } catch (final Exception e) {
                profile = null;
                UtilLog.e(TAG, "find profile exception profile==null");
            }
        }

        UtilLog.e(TAG, "Build.model " + Build.MODEL);

        mMediaRecorder = new MediaRecorder();
        if (mCamera == null) {
            mCamera = getCameraInstance();
        }
        Camera.Parameters camParams = mCamera.getParameters();
        // The preview size is set to match the video size, so both use the same camera resolution.
        // A failure to apply parameters is ignored, and recording goes ahead.
        if (camParams != null && mSizeWidth > 0 && mSizeHeight > 0) {
            camParams.setPreviewSize(mSizeWidth, mSizeHeight);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            try {
                mCamera.setParameters(camParams);

            } catch (Exception e) {
            }
        }
        if (mCamera != null) {
            // The camera is unlocked so that the recorder's process can use it;
            // releaseMediaRecorder locks it again.
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);
        }
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // The profile sets format, encoders and size together, so mSizeWidth and mSizeHeight have
        // no effect on this first attempt and are only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                && profile != null && mSizeIndex == -1) {
            mMediaRecorder.setProfile(profile);
            UtilLog.e(TAG, "setVideoSize with profile setVideoSize width=" + mSizeWidth
                    + ",height=" + mSizeHeight);
        } else {
            mMediaRecorder
                    .setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder
                    .setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
            mMediaRecorder.setVideoSize(mSizeWidth, mSizeHeight);
            UtilLog.e(TAG, "setVideoSize width=" + mSizeWidth + ",height="
                    + mSizeHeight);

        }

        if (mSurfaceHolder != null) {
            mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
        }
        mMediaRecorder.setOutputFile(mFileAbsolutePath);
        mMediaRecorder.setOnErrorListener(this);
        mMediaRecorder.setOnInfoListener(this);

        try {
            mMediaRecorder.prepare();
            return true;
        } catch (final IllegalStateException e) {
            releaseMediaRecorder();
            return false;
        } catch (final IOException e) {
            releaseMediaRecorder();
            return false;
        }
    }

    public interface MediaRecordListener {
        void startRecordFail();

    }

    /**
     * Orders sizes by descending width and ignores height. For widths 1920 and 1280, compare
     * returns -1, so 1920 sorts first.
     */
    public class ComparatorUtil implements Comparator<Camera.Size> {

        @Override
        public int compare(final Camera.Size lhs, final Camera.Size rhs) {
            return lhs.width < rhs.width ? 1 : (lhs.width == rhs.width ? 0 : -1);
        }
    }

}
