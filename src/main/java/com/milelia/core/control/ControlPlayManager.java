package com.milelia.core.control;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.widget.SeekBar;

import com.milelia.core.model.ModelConst;
import com.milelia.core.model.ModelRecordInfo;
import com.milelia.core.model.ModelSubtitlesInfo;
import com.milelia.core.util.UtilRoadRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/*************************************************************************
 * 类 名:ControlPlayManager
 * 功 能:相关的播放控制器
 *************************************************************************/
public class ControlPlayManager {
    private static final int MSG_UPDATE_PLAY_INFO = 1;
    private static volatile ControlPlayManager mInstance;
    /**
     * Play state is static, so a resume position outlives destory() and is seen by the next
     * instance.
     */
    private static int mVideoPlayTime  = 0;
    private static long mVideoRecordTime = 0;
    private static long mVideoRemainTime = 0;
    /**
     * -1 means no current video; prepareBeforePlay resumes only when asked for this index.
     */
    private static int mCurrentIndex = -1;
    private static int mPlayMilisecond = 0;
    /**
     * Percent from 0 to 100. 100 marks a finished video, so the next prepare starts from 0.
     */
    private static int mPlayProgress = 0;
    
    private ControlPlayer mVideoPlayer;
    private ControlMaker mSubtitlesMaker;
    private ControlPlayListener mPlayListener;
    private Handler mMainThreadHandler;
    private Context mContext;
    private ModelRecordInfo mPlayInfo;
    private ArrayList<ModelRecordInfo> mVideoList;
    
    private Timer mPlayTimer;
    private boolean mIsStartPlay = false;
    private ModelSubtitlesInfo mSubtitlesInfo = new ModelSubtitlesInfo();
    /**
     * One entry per recorded second; the elapsed-second count is used as the index.
     */
    private ArrayList<ModelSubtitlesInfo> mSubtiltlesList = new ArrayList<ModelSubtitlesInfo>();
    
    private String mRootPath;
    
    private ControlPlayManager(){
        mRootPath = UtilRoadRecorder.GetSDCardPath() + ModelConst.VEDIO_PATH;
        
        File fout = new File(mRootPath);
        if(!fout.exists()){
            fout.mkdirs();
        }
        
        // The timer runs from construction until destory() and ticks even when idle. Ticks do
        // nothing unless playing.
        initPlayTimer();
    }
    
    /*************************************************************************
     * 方法名称:getInstance
     * 功能描述:获取实例对象
     * 返回值:ControlPlayManager
     *************************************************************************/
    public static ControlPlayManager getInstance(){
        //双重判定，防止多线程的安全问题
        if(mInstance == null){
            // Double-checked locking; mInstance is volatile so other threads see a fully built
            // instance.
            synchronized (ControlPlayManager.class) {
                if(mInstance == null){
                    mInstance = new ControlPlayManager();
                }
            }
        }
        return mInstance;
    }
    
    /*************************************************************************
     * 方法名称:destory
     * 功能描述:销毁对象
     *************************************************************************/
    public static void destory(){
        if(mInstance != null){
            synchronized (ControlPlayManager.class) {
               if(mInstance != null){
                   mInstance.dispose();
               }
            }
        }
        mInstance = null;
    }
    
    /*************************************************************************
     * 方法名称:dispose
     * 功能描述:销毁一切资源
     *************************************************************************/
    private void dispose(){
        // Stops the play timer for good; a cancelled Timer cannot schedule again.
        mPlayTimer.cancel();
        if(mVideoPlayer != null){
            mVideoPlayer.mTimer.cancel();
        }
    }
    
    /*************************************************************************
     * 方法名称:initVideoPlaySurfaceView
     * 功能描述:初始化播放初始值
     * 输入参数:SurfaceView 播放控件
     *************************************************************************/
    public void initVideoPlaySurfaceView(SurfaceView sfv,SeekBar seekBar,Context context){
        // Each new surface gets a new player and maker. The old player's timer is cancelled so it
        // stops ticking.
        if(mVideoPlayer != null){// 之前界面的播放器不再使用
            mVideoPlayer.mTimer.cancel();
        }
        mVideoPlayer = new ControlPlayer(sfv,seekBar,context);
        mSubtitlesMaker = new ControlMaker(mRootPath);
        mContext = context;
        mVideoPlayer.initVideoPlayListener(mVideoPlayListener);
        // mContext must be assigned before this call, because the handler reads it rather than the
        // argument.
        initMainThreadHandler(context);
    }
    
    /*************************************************************************
     * 方法名称:initPlayListener
     * 功能描述:设置监听
     * 输入参数:ControlPlayListener 
     *************************************************************************/
    public void initPlayListener(ControlPlayListener listener){
        mPlayListener = listener;
    }
    
    /***************************************************************************
     * 方法名称:initPlayVideoList
     * 功    能:初始化播放列表
     * 返 回 值:void
     ***************************************************************************/
    public void initPlayVideoList(ArrayList<ModelRecordInfo> list){
        if(mVideoList == null){
            mVideoList = new ArrayList<ModelRecordInfo>();
        }
        mVideoList.clear();
        // Holds the same item objects as the caller's list, but later adds or removes there do not
        // reach it.
        mVideoList.addAll(list);
    }
    
    /***************************************************************************
     * 方法名称:getVideoListSize
     * 功    能:获取播放列表大小
     * 返 回 值:int
     ***************************************************************************/
    public int getVideoListSize(){
        return  mVideoList == null ? 0 : mVideoList.size();
    }
    
    /*************************************************************************
     * 方法名称:initMainThreadHandler
     * 功能描述:初始化UI线程处理对象
     * 返回值:void
     *************************************************************************/
    private void initMainThreadHandler(Context context){
        if(context != null){
            mMainThreadHandler = new Handler(mContext.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {  
                        case MSG_UPDATE_PLAY_INFO:
                            // arg1 is the elapsed seconds. Past the last entry the listener gets a
                            // null info. For example, second 5 reports record time plus 5000 ms.
                            if(mPlayListener != null && mSubtiltlesList != null && mPlayInfo != null){
                                int index = msg.arg1;
                                ModelSubtitlesInfo info = null;
                               
                                if(index < mSubtiltlesList.size()){
                                    info = mSubtiltlesList.get(index);
                                }
                                mPlayListener.updateSubtitlesInfo(info, mVideoRecordTime+index*1000L, index, mVideoRemainTime);
                            }
                            break;
                        default:
                            break;
                    }
                };
            };
        }
    }
    
    /***************************************************************************
     * 方法名称:prepareBeforePlay
     * 功    能:播放前准备
     * 返 回 值:boolean
     ***************************************************************************/
    public boolean prepareBeforePlay(int index){
        boolean isSuccess = false;
        String videoFilePath = null;
        String subtitlesFilePath = null;
        // An invalid index keeps the previous mPlayInfo, and with no path the call returns false.
        if(mVideoList != null && mVideoList.size()> 0 && index >= 0 && index < mVideoList.size()){
            mPlayInfo = mVideoList.get(index);
            videoFilePath = mPlayInfo.mVideoFilePath;
            subtitlesFilePath = mPlayInfo.mSubtitlesFilePath;
            mVideoRecordTime = mPlayInfo.mDate.getTime();
            mVideoRemainTime = mPlayInfo.mVideoLength;
            mVideoPlayTime = 0;
        }
        
        if(videoFilePath != null){
            mSubtiltlesList.clear();
            // A null or missing subtitle file leaves the list empty, which makes onVideoPrepared
            // take the length from the player.
            ArrayList<ModelSubtitlesInfo> subtitles = mSubtitlesMaker.readSubtitles(subtitlesFilePath);
            if(subtitles != null){
                mSubtiltlesList.addAll(subtitles);
            }
        }
        
        if(videoFilePath != null && mVideoPlayer!= null){
            // For the same video not yet finished, playback resumes at the saved millisecond.
            // resetPlayParams derives the play time from the saved percent.
            if(index == mCurrentIndex && mPlayProgress < 100){
                isSuccess = mVideoPlayer.prepareBeforePlay(videoFilePath,mPlayMilisecond);
                if(isSuccess){
                    resetPlayParams();
                    mCurrentIndex = index;
                }       
            }else{
                // Progress is cleared before resetPlayParams so the play time comes out as 0.
                isSuccess = mVideoPlayer.prepareBeforePlay(videoFilePath,0);
                if(isSuccess){
                    mCurrentIndex = index;
                    mPlayProgress = 0;
                    mPlayMilisecond = 0;
                    resetPlayParams();
                }       
            }
        }
        // Prepare always leaves playback paused; startPlay must follow.
        mIsStartPlay = false;
        
        return isSuccess;
    } 
    
    /***************************************************************************
     * 方法名称:startPlay
     * 功    能:开始播放
     * 返 回 值:boolean
     ***************************************************************************/
    public boolean startPlay(){
        boolean isSuccess = false;
        if(mVideoPlayer != null){
            long curTimeNumber = System.currentTimeMillis();
            isSuccess = mVideoPlayer.startPlay();
            
            if(isSuccess){
                mSubtitlesInfo.mCrruentTime = curTimeNumber;
                mIsStartPlay = true;
            }
        }
        return isSuccess;
    }
    
    /***************************************************************************
     * 方法名称:pausePlay
     * 功    能:暂停播放
     * 返 回 值:boolean
     ***************************************************************************/
    public boolean pausePlay(){
        boolean isSuccess = false;
        if(mVideoPlayer != null){
            isSuccess = mVideoPlayer.pausePlay();
            
            if(isSuccess == true){
                mIsStartPlay = false;
            }
        }
        return isSuccess;
    }
    
    /***************************************************************************
     * 方法名称:stopPlay
     * 功    能:停止播放
     * 返 回 值:boolean
     ***************************************************************************/
    public boolean stopPlay(){
        boolean isSuccess = false;
        if(mVideoPlayer != null){
            mVideoPlayer.stopPlay();
            // mCurrentIndex and the saved progress are kept, so preparing the same video again
            // resumes where it stopped.
            mSubtitlesInfo.mCrruentTime = 0;
            mSubtitlesInfo.mRecordTime = 0;
            mSubtitlesInfo.mVelocity = 0;
            mSubtitlesInfo.mRoadInfo = "";
            
            mIsStartPlay = false;
            mVideoPlayTime = 0;
            isSuccess = true;
        }
        return isSuccess;
    }
    
    /***************************************************************************
     * 方法名称:resetPlayStatus
     * 功    能:复位播放
     * 返 回 值:void
     ***************************************************************************/
    public void resetPlayStatus(){
        // Clears the resume fields; mVideoPlayTime is left as is.
        mIsStartPlay = false;
          mVideoRecordTime = 0;
          mVideoRemainTime = 0;
          mCurrentIndex = -1;
          mPlayMilisecond = 0;
          mPlayProgress = 0;
    }
    
    /***************************************************************************
     * 方法名称:isPlaying
     * 功    能:是否正在播放
     * 返 回 值:boolean
     ***************************************************************************/
    public boolean isPlaying(){
        return mIsStartPlay;
    }
    
    /***************************************************************************
     * 方法名称:getCurrentProgress
     * 功    能:获取当前播放进度
     * 返 回 值:int
     ***************************************************************************/
    public int getCurrentProgress(){
        int progress = 0;
        if(mVideoPlayer != null){
            progress = mVideoPlayer.getCurrentPlayProgress();
        }
        
        return progress;
    }
    
    /**
     * progress is a percent, and the seek lands on a whole second. For example, 180 s at 50% gives
     * 90 s, so 90000 ms.
     */
    public void seekToProgress(int progress){
        if(mVideoPlayer != null){
            mPlayProgress = progress;
            resetPlayParams();
            int milisencond = mVideoPlayTime * 1000;
            mVideoPlayer.seekToMillisecond(milisencond);
        }
        
    }
    
    /***************************************************************************
     * 方法名称:deleteCurrentVideo
     * 功    能:删除当前视频文件
     * 返 回 值:void
     ***************************************************************************/
    public void deleteCurrentVideo(){
        deleteVideoInList(mCurrentIndex);
    }
    
    /***************************************************************************
     * 方法名称:deleteVideoInList
     * 功    能:删除列表视频文件
     * 返 回 值:void
     ***************************************************************************/
    public void deleteVideoInList(int index){
        if(mVideoList != null && mVideoList.size() > 0 &&index >= 0 && index < mVideoList.size()){
            ModelRecordInfo info = mVideoList.get(index);
            if(info != null){
                // A null video path throws before the list changes, leaving the entry in place.
                // Failed file deletes are ignored and the entry is still removed.
                try {
                    File videoFile = new File(info.mVideoFilePath);
                    if(videoFile.exists()){
                        videoFile.delete();
                    }
                    File subtitlesFile = info.mSubtitlesFilePath == null ? null : new File(info.mSubtitlesFilePath);
                    if(subtitlesFile != null && subtitlesFile.exists()){
                        subtitlesFile.delete();
                    }
                    
                    // mCurrentIndex is shifted to keep pointing at the same video, or set to -1
                    // when that video is removed.
                    mVideoList.remove(index);
                    if(index < mCurrentIndex){// 当前视频前移一位
                        --mCurrentIndex;
                    }else if(index == mCurrentIndex){// 当前视频已删除
                        mCurrentIndex = -1;
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    
    /***************************************************************************
     * 方法名称:getCurrentVideoFilePath
     * 功    能:获取当前视频路径
     * 返 回 值:String
     ***************************************************************************/
    public String getCurrentVideoFilePath(){
        String filePath = null;
        if(mPlayInfo != null){
            filePath = mPlayInfo.mVideoFilePath;
        }
        return filePath;
    }
    
    /**************计时器**********************/
    public class PlayTimerTask extends TimerTask {
        @Override
        public void run() {
            // Counts whole seconds only while playing, on the timer's own thread. The count is not
            // read from the player.
            if(mIsStartPlay == true){
                ++mVideoPlayTime;
                --mVideoRemainTime;
                if(mVideoPlayTime >= 0){
                    // The handler runs on the main looper and uses arg1 as the subtitle index.
                    Message msg = Message.obtain(mMainThreadHandler, MSG_UPDATE_PLAY_INFO,mVideoPlayTime,0,null);
                    msg.sendToTarget();
                }
            }
        }
    }
    
    /*************************************************************************
     * 方法名称:initPlayTimer
     * 功能描述:初始化播放计时器
     *************************************************************************/
    private void initPlayTimer(){
        mPlayTimer = new Timer(getClass().getSimpleName()+"_PlayTimerTask");
        //每秒执行一次播放计时任务
        mPlayTimer.schedule(new PlayTimerTask(),100,1000);
    }
    
    /***************************************************************************
     * 方法名称:resetPlayParams
     * 功    能:复位播放参数
     * 参    数:void
     * 返 回 值:void
     ***************************************************************************/
    private void resetPlayParams(){
        if(mPlayInfo != null){
            // Multiplied before dividing to keep precision. For example, 180 s at 33% gives 59 s
            // played and 121 s left.
            mVideoPlayTime = (mPlayInfo.mVideoLength * mPlayProgress)/ 100;
            mVideoRemainTime = mPlayInfo.mVideoLength -  mVideoPlayTime;

            // Pushes the matching entry at once so the listener need not wait for the next tick.
            // Skipped past the last entry.
            if(mPlayListener != null && mSubtiltlesList != null && mVideoPlayTime < mSubtiltlesList.size()){
                mPlayListener.updateSubtitlesInfo(mSubtiltlesList.get(mVideoPlayTime), mVideoRecordTime + mVideoPlayTime * 1000L, mVideoPlayTime, mVideoRemainTime);
            }
        }
    }
    
    
    /*************视频播放监听****************/
    private ControlPlayer.VideoPlayerListener mVideoPlayListener = new  ControlPlayer.VideoPlayerListener(){
        @Override
        public void onVideoPlayComplete() {
            if(mPlayListener != null && mPlayInfo!= null){
                // Completion reports the full length and 0 remaining.
                long currentTime = mVideoRecordTime + mPlayInfo.mVideoLength * 1000L;
                long remainTime = 0;
                int playLength = mPlayInfo.mVideoLength;
                mPlayListener.onVideoPlayComplete(mPlayInfo, currentTime, playLength, remainTime);
                // stopPlay runs first because it clears the play time. Progress 100 and index -1
                // then make the next prepare start from 0.
                stopPlay();
                mPlayMilisecond = 0;
                mPlayProgress = 100;
                mCurrentIndex = -1;
            }
        }
        @Override
        public void onVideoPrepared(MediaPlayer mp) {
            if(mPlayListener != null && mPlayInfo != null){
                // Without subtitles the length comes from the player, truncated to seconds. For
                // example, 125400 ms gives 125.
                if(mSubtiltlesList.size() == 0 && mp!= null){
                    int duration = mp.getDuration() / 1000;
                    mPlayInfo.mVideoLength = duration;
                    mVideoRemainTime = mPlayInfo.mVideoLength - mVideoPlayTime;
                }
                
                long currentTime = mVideoRecordTime + mVideoPlayTime * 1000L;
                int playLength = mVideoPlayTime;
                mPlayListener.onVideoPrepared(mPlayInfo, currentTime, playLength, mVideoRemainTime);
            }  
        }
        @Override
        public void onVideoPlayProgress(int progress,int milisencond) {
            // Saved for the resume branch of prepareBeforePlay.
            mPlayProgress = progress;
            mPlayMilisecond = milisencond;
        }      
    };
    
    
}
