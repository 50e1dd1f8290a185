/*
 * Wraps an Android MediaPlayer that draws into a SurfaceView and keeps a SeekBar in step with it.
 * A requested path and start position are stored first and only acted on once the surface exists:
 * prepareBeforePlay prepares at once when the surface is ready, otherwise surfaceCreated replays
 * the stored request. A Timer thread ticks once per second and posts to a main-looper Handler,
 * which turns the player position into SeekBar progress and passes it to the listener. Callers
 * prepare, then startPlay; stopPlay releases the player, so the next prepareBeforePlay builds a
 * new one.
 */
package com.milelia.core.control;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.milelia.core.util.UtilLog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ControlPlayer implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener{

	/**
	 * Null until prepareBeforePlay runs with a created surface, and set back to null by stopPlay
	 * (and so by onCompletion).
	 */
	public MediaPlayer		mMediaPlayer;	// 媒体播放器
	private static final String TAG = "BNVideoPlayer";
	private SurfaceHolder 	mSurfaceHolder;
	private SeekBar 		mSeekBar;

	private Handler 		mHandler;
	private boolean 		mIsSurfaceViewCreated = false;
	/**
	 * Passed straight to seekTo, so it holds a millisecond offset; set to -1 once a stored request
	 * has been prepared.
	 */
	private int 			mPlaySeconds;// 播放到的时候
	private Context 		mContext;
	private int 			mVideoWidth;
	private int 			mVideoHeight;
	private Display 		mCurrDisplay;
	private boolean 		mIsStart;
	Timer					mTimer = new Timer(getClass().getSimpleName());// 不再使用时由ControlPlayManager取消
	private VideoPlayerListener mVideoPlayerListener;
	/**
	 * While non-null, surfaceCreated replays prepareBeforePlay with this path; set to null only
	 * after a successful prepare and seek.
	 */
	private String mVideoPath;
	private SurfaceView 	mSurfaceView;

	/**
	 * Runs on the Timer thread, so it only posts a message and leaves the UI work to mHandler on
	 * the main thread; it skips ticks while paused or while the user holds the SeekBar, so a drag
	 * is not overwritten.
	 */
	TimerTask 				mTimerTask = new TimerTask(){
		public void run() {
			if (mMediaPlayer == null || mSeekBar == null) {
				return;
			}
			try {
				if (mIsStart && mMediaPlayer.isPlaying() && !mSeekBar.isPressed()) {
					mHandler.sendEmptyMessage(0);
				}
			} catch (Exception e) {// 播放器可能刚在主线程释放，异常会结束计时器
			}
		}
	};
	
	public ControlPlayer(SurfaceView surfaceView, SeekBar seekBar, Context context) {
		mVideoPath = "";
		
		mPlaySeconds = 0;
		mContext = context;
		createMainThreadHandler(context);
		mSurfaceView = surfaceView;
		mSurfaceView.setZOrderMediaOverlay(true); //设置播放面盖住其他view
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);//注册回调，以获知surface的创建和销毁
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSeekBar = seekBar;
		// The first tick runs at once; ticks do nothing until a player exists and startPlay has
		// set mIsStart.
		mTimer.schedule(mTimerTask, 0, 1000);
	}
	
	public void initVideoPlayListener(VideoPlayerListener listener) {
		mVideoPlayerListener = listener;
	}
	
	/**
	 * Stores the request before checking the surface: without a surface it returns true having
	 * done nothing, and surfaceCreated later repeats the call. Preparation is the blocking
	 * prepare(), so this thread waits until the source is ready.
	 */
	public boolean prepareBeforePlay(String path, int sec) {
		boolean ret = true;
		UtilLog.e(TAG, "prepareBeforePlay");
		mVideoPath = path;
		mPlaySeconds = sec;
		try {
			if(mIsSurfaceViewCreated) {
				if (mMediaPlayer == null) {
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setDisplay(mSurfaceHolder);
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
					mMediaPlayer.setOnBufferingUpdateListener(this);
					mMediaPlayer.setOnPreparedListener(this);  
					mMediaPlayer.setOnCompletionListener(this);
					mMediaPlayer.setOnErrorListener(this);
					mMediaPlayer.setOnInfoListener(this);
				} else if (mMediaPlayer.isPlaying()) {//视频仍在播放，先暂停
					mMediaPlayer.pause();
				}
				// reset returns the player to the Idle state, the only state in which
				// setDataSource is allowed.
				mMediaPlayer.reset();//已有的播放器复位后才能设置新的视频
				mMediaPlayer.setDataSource(path);
				mMediaPlayer.prepare();// 准备
				mMediaPlayer.seekTo(sec);
				// Pushes one progress update right after the seek, before the timer's next tick.
				mHandler.sendEmptyMessage(0);
				mVideoPath = null;
				mPlaySeconds = -1;
			}

		}catch (IllegalArgumentException e) {
			// On any failure mVideoPath is still set, so the next surfaceCreated tries this
			// request again.
			ret = false;
		}catch (IllegalStateException e) {
			ret = false;
		}catch (IOException e) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Returns false when no player exists yet, for example before the surface was created;
	 * mIsStart gates both the timer ticks and onCompletion.
	 */
	public boolean startPlay() {
		boolean ret = true;
		if(mMediaPlayer != null) {
			try{
				mMediaPlayer.start();// 播放
				mIsStart = true;
			}catch(Exception e) {
				ret = false;
			}
		}else ret = false;
		return ret;
	}
	
	public boolean pausePlay() {
		boolean ret = true;
		if(mMediaPlayer != null) {
			try{
				mMediaPlayer.pause();
				mIsStart = false;
			}catch(Exception e) {
				ret = false;
			}
		}else ret = false;
		return ret;
	}
	
	/** 
	 * 停止播放
	 */
	public boolean stopPlay() {
		try{
			if(mMediaPlayer != null) {
				// Cleared before stopping so the timer and onCompletion ignore this player from
				// here on.
				mIsStart = false;
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
				return true;
			}
		}catch(Exception e) {
			mMediaPlayer.release();//stop失败（空闲或出错状态）也要释放
			mMediaPlayer = null;
			return false;
		}
		return false;
	}
	
	public void seekToMillisecond(int msec) {
		if(mMediaPlayer != null) {
			mMediaPlayer.seekTo(msec);
			// Recorded so that a stored request replayed by surfaceCreated would seek to this
			// position.
			mPlaySeconds = msec;
		}
	}
	
	/**
	 * based by 1/1000 second
	 */
	public int getCurrentPositionInMillisecond() {
		int ret = 0;
		if(mMediaPlayer != null) {
			ret = mMediaPlayer.getCurrentPosition();
		}
		return ret;
	}
	
	/**
	 * 返回进度条当前的进度值
	 */
	public int getCurrentPlayProgress() {
		int ret = 0;
		if(mSeekBar != null)
			ret = mSeekBar.getProgress();
		return ret;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		UtilLog.e(TAG, "surface created");
		mSurfaceHolder = holder;
		mIsSurfaceViewCreated = true;
		// Replays a request that arrived before the surface existed.
		if(mVideoPath != null) {
			prepareBeforePlay(mVideoPath, mPlaySeconds);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		UtilLog.e(TAG, "surface changed");
		mSurfaceHolder = holder;
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		UtilLog.e("mMediaPlayer", "surface destroyed");
		// The player is not stopped here; a later prepareBeforePlay without a surface only stores
		// its request.
		mSurfaceHolder = null;
		mIsSurfaceViewCreated = false;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
	    //得到视频的大小（分辨率），宽和高。
	    if(mMediaPlayer != null) {
	    	mVideoWidth = mMediaPlayer.getVideoWidth();
		    mVideoHeight = mMediaPlayer.getVideoHeight();
	    }

        //视频超出屏幕时按比例缩小。
        if(mSurfaceView != null) {
        	WindowManager  wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE); 
        	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mSurfaceView.getLayoutParams());
        	mCurrDisplay = wm.getDefaultDisplay();
        	if(mCurrDisplay != null)
        	    if(mVideoWidth > mCurrDisplay.getWidth() || mVideoHeight > mCurrDisplay.getHeight()) {
        	    	//如果屏幕小于视频的原始大小，则对视频进行等比例缩放
        		    float wRatio = (float) mVideoWidth / mCurrDisplay.getWidth();
        		    float hRatio = (float) mVideoHeight / mCurrDisplay.getHeight();
        		    // Dividing both sides by the larger ratio fits the video inside the display
        		    // while keeping its aspect: 1000x2000 on a 720x1280 display gives ratios 1.389
        		    // and 1.5625, so 1000/1.5625 = 640 and 2000/1.5625 = 1280.
        		    float ratio = Math.max(wRatio, hRatio);
        		    mVideoWidth = (int) Math.ceil(mVideoWidth / ratio);
        		    mVideoHeight = (int) Math.ceil(mVideoHeight / ratio);	    		
        		    layoutParams.height = mVideoHeight;
        		    layoutParams.width = mVideoWidth;
        	        mSurfaceView.setLayoutParams(layoutParams);
        		    //同步surface的缓冲区大小
        		    if (mSurfaceHolder != null) {
        		    	mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        		    }            	
        	    }
        } 
		if (mVideoPlayerListener != null)
			mVideoPlayerListener.onVideoPrepared(player);
		UtilLog.e("mMediaPlayer", "onPrepared");
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Ignored unless a listener is set and playback was started; stopPlay releases the player,
		// so playing again needs a new prepareBeforePlay.
		if (mVideoPlayerListener != null && mIsStart) {
			stopPlay();
			if (mSeekBar != null) {
				mSeekBar.setProgress(100);
			}
			if (mVideoPlayerListener != null) {
				mVideoPlayerListener.onVideoPlayComplete();
			}
		}
	}
	
	/**缓存进度改变时触发*/
	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		if (mSeekBar != null) {
			mSeekBar.setSecondaryProgress(percent);
			int duration = mMediaPlayer.getDuration();
			if (duration > 0) {
				// Computed only for the log line; the SeekBar itself is moved by mHandler.
				int currentProgress = mSeekBar.getMax()
						* mMediaPlayer.getCurrentPosition() / duration;
				UtilLog.e(currentProgress + "% play", percent + "% buffer");
			}
		}
	}
	
	/**
	 * 创建UI主线程的handler
	 * @param context
	 */
	private void createMainThreadHandler(Context context) {
		mHandler = new Handler(mContext.getMainLooper()) {
			/**
			 * 重写函数，响应消息事件
			 */
			@Override
			public void handleMessage(Message msg) {
				if (mMediaPlayer != null) {
					int position = mMediaPlayer.getCurrentPosition();
					int duration = mMediaPlayer.getDuration();
					int progress = 0;
					if (duration > 0) {
						// Maps position onto the SeekBar range: max 100, position 30000 ms,
						// duration 120000 ms gives 100*30000/120000 = 25.
						progress = mSeekBar.getMax() * position / duration;
						mSeekBar.setProgress(progress);
					}
					if (mVideoPlayerListener != null) {
						// Progress stays 0 while the duration is unknown; cntPercent equals a
						// percentage only when the SeekBar max is 100.
						mVideoPlayerListener.onVideoPlayProgress(progress, mMediaPlayer.getCurrentPosition());
					}
				}
			}
		};
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			UtilLog.e(TAG, "MEDIA_ERROR_SERVER_DIED");
			mMediaPlayer.reset(); 
		} else if(what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
			UtilLog.e(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
		} else if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			UtilLog.e(TAG, "MEDIA_ERROR_UNKNOWN");
		}
		// Returning false makes MediaPlayer call onCompletion next, so a started video ends
		// through the normal completion path.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Only logs the info code and extra value; no player state changes.
		switch(what) {
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			UtilLog.e(TAG, "MEDIA_INFO_BAD_INTERLEAVING extar is :" + extra);
			break;
		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
			UtilLog.e(TAG, "MEDIA_INFO_METADATA_UPDATE extar is :" + extra);
			break;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			UtilLog.e(TAG, "MEDIA_INFO_NOT_SEEKABLE extar is :" + extra);
			break;
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			UtilLog.e(TAG, "MEDIA_INFO_UNKNOWN extar is :" + extra);
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			UtilLog.e(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING extar is :" + extra);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * onVideoPlayProgress is called from mHandler on the main thread, onVideoPrepared from
	 * onPrepared, and onVideoPlayComplete from onCompletion after the player has been released.
	 */
	public interface VideoPlayerListener {
		/**
		 * 视频播放完成的时候调用
		 */
		public void onVideoPlayComplete();

		/**
		 * 视频播放进度改变时调用
		 */
		public void onVideoPlayProgress(int cntPercent, int curMSec);
		/**
		 * 视频加载完毕并准备就绪，可以开始播放
		 */
		public void onVideoPrepared(MediaPlayer player);
	}
}
