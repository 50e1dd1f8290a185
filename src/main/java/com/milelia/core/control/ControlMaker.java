/*
 * Records timed subtitle entries during a recording and saves them as a UTF-8 text file. The file
 * holds the recording length on its first line, then one line per entry: the velocity, or
 * velocity;roadInfo when road info is present. Calls must go in order: startSubtitlesMake opens a
 * session, triggerSubtitlesInfo appends copies while it is open, and stopSubTitlesMake hands a
 * snapshot to a background thread that writes the file. readSubtitles and getRecordLengthInSeconds
 * parse that same layout back.
 */
package com.milelia.core.control;

import android.text.TextUtils;

import com.milelia.core.model.ModelConst;
import com.milelia.core.model.ModelSubtitlesInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/*************************************************************************
 * 类 名:ControlMaker
 * 功 能:字幕文件的制作与读取控制器
 *************************************************************************/
public class ControlMaker {
    private static final String SUBTITLES_SUFFIX = "-t.dat";
    private static final int WRITE_ROAD_NAME_LENGTH = 32;
    
    /**
     * Gates triggerSubtitlesInfo, so entries arrive only between a start and a stop.
     */
    private boolean mIsStart = false;
    /**
     * Start time in epoch milliseconds; it is formatted into the output file name at stop.
     */
    private long mStartTime;
    private String mFilePath;
    private String mRootPath;
    private int mRecordLenth;
    
    private ArrayList<ModelSubtitlesInfo> mSubtiltlesList;
   
    public ControlMaker(String path){
        if(path != null){
            mRootPath = path;
        }
    }
    
    /**
     * A null date leaves the session closed, and any previous list untouched.
     */
    public void startSubtitlesMake(Date date){
        if(date != null){
            mStartTime = date.getTime();
            mIsStart = true;
            if(mSubtiltlesList == null){
                mSubtiltlesList = new ArrayList<ModelSubtitlesInfo>();
            }
            // Clearing starts each session empty; it does not disturb a write in progress, because
            // the writer thread holds its own copy.
            mSubtiltlesList.clear();
        }
    }
    
    public void stopSubTitlesMake(int recordLength){
        // Nothing is written when the recording is shorter than VALID_VIDEO_LENGTH or no entry was
        // collected; the session is still closed below.
        if(recordLength >= ModelConst.VALID_VIDEO_LENGTH && mSubtiltlesList != null && mSubtiltlesList.size() > 0){
            mFilePath = null;
            try {
                // Name is root path + start time in the record-file time format + suffix, so it
                // pairs with the recording started at that time; if formatting throws, mFilePath
                // stays null and the thread skips writing.
                mFilePath = mRootPath + new SimpleDateFormat(ModelConst.KEY_SAVE_RECORD_FILE_TIME_FOMART_STRING,Locale.getDefault()).format(new Date(mStartTime)) + SUBTITLES_SUFFIX;
            } catch (Exception e) {
                
            }
            // The constructor copies the list before start(), so the caller may clear or refill
            // mSubtiltlesList right away.
            WriteSubtitlesThread  writeThread = new WriteSubtitlesThread(mSubtiltlesList,recordLength,mFilePath);
            writeThread.start();
        }
        mIsStart = false;
    }
    
    /**触发字幕信息写*/
    public void triggerSubtitlesInfo(ModelSubtitlesInfo info){
        if(mSubtiltlesList != null && info != null){
            if(mIsStart){
                // Stores a copy, so the caller can reuse or change its object after the call.
                ModelSubtitlesInfo tmpInfo = new ModelSubtitlesInfo(info);
                mSubtiltlesList.add(tmpInfo);
            }
        }
    }
    
    /*************************************************************************
     * 方法名称:readSubtitles
     * 功能描述:读取字幕数据，文件不存在时返回null
     * 输入参数:String path
     * 返回值:ArrayList<ModelSubtitlesInfo>
     *************************************************************************/
    public ArrayList<ModelSubtitlesInfo> readSubtitles(String path){
        // A null path gives an empty list, while a missing file gives null.
        ArrayList<ModelSubtitlesInfo>	subtitlesList = new ArrayList<ModelSubtitlesInfo>();
        if(path != null){
            File file = new File(path);
            if(!file.exists()){
                return null;
            }
            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(path);
                isr = new InputStreamReader(fis,"UTF-8");
                br = new BufferedReader(isr);

                if(br != null){
                        // The first line holds the recording length, which
                        // getRecordLengthInSeconds reads instead.
                        String line = br.readLine();
                    // 跳过首行的录制长度
                    while ((line = br.readLine()) != null) {
                        ModelSubtitlesInfo subtitlesInfo = new ModelSubtitlesInfo();
                        
                        // For example, "60;Main" gives velocity 60 and road "Main", while "60"
                        // gives velocity only; fields after the second are dropped.
                        String[] arrs = line.split(";");
                        try {
                            if (arrs.length == 1) {
                                subtitlesInfo.mVelocity = Integer.parseInt(arrs[0]);
                            } else if (arrs.length >= 2) {
                                subtitlesInfo.mVelocity = Integer.parseInt(arrs[0]);
                                subtitlesInfo.mRoadInfo = arrs[1];
                            }
                        } catch (Exception e) {
                        }
                         
                        subtitlesList.add(subtitlesInfo);
                    }     
                }
                // These closes run only on success; the catch below repeats them on the error
                // path.
                br.close();
                isr.close();
                fis.close();
            } catch (Exception e) {
                try {
                    br.close();
                    isr.close();
                    fis.close();
                } catch (Exception ex) {
                }
            }
        }
        
        return  subtitlesList;
    }
    /**
     * Returns 0 for a null path, a missing file, or a first line that is not an integer.
     */
    public int getRecordLengthInSeconds(String path){
    	int length = 0;
        if(path != null){
            File file = new File(path);
            if(!file.exists()){
                return length;
            }
            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(path);
                isr = new InputStreamReader(fis,"UTF-8");
                br = new BufferedReader(isr);

                if(br != null){
                    // 获取录制长度
                    String line = br.readLine();
                    try {
                        length = Integer.parseInt(line);
                    } catch (Exception e) {
                    }
                    
                }
                br.close();
                isr.close();
                fis.close();
            } catch (Exception ex) {
                try {
                    br.close();
                    isr.close();
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        
        return  length;
    }
    /**
     * Lets callers find or filter the subtitle files by this ending.
     */
    public String getSubtitlesFileSufix() {
        return SUBTITLES_SUFFIX;
    }
   
    /*************************************************************************
     * 类名称:WriteSubtitlesThread
     * 功能描述:写字幕信息的线程
     *************************************************************************/
    private class WriteSubtitlesThread extends Thread{
        /**
         * Private snapshot of the entries, filled in the constructor, so the writer never touches
         * the list that ControlMaker keeps using.
         */
        private ArrayList<ModelSubtitlesInfo> mList = new ArrayList<ModelSubtitlesInfo>();
        private String mPath;
        private int mLength;
        
        public WriteSubtitlesThread(ArrayList<ModelSubtitlesInfo> list,int length,String path){
            mList.clear();
            mList.addAll(list);
            mLength = length;
            mPath = path;
        }
        @Override
        public void run() {
            // A null path comes from a failed name format in stopSubTitlesMake; no file is created
            // then.
            if(mPath != null){
                FileOutputStream  fos = null;
                OutputStreamWriter osw = null;
                BufferedWriter bw = null;
                
                try {
                    fos = new FileOutputStream(new File(mPath));
                    osw = new OutputStreamWriter(fos,"UTF-8");
                    bw = new BufferedWriter(osw);
                    // With an empty list the file is still created but left empty.
                    if(bw != null && mList != null && mList.size() > 0){
                        // 先写录制时长
                        String strlen = String.valueOf(mLength);
                        bw.write(strlen);
                        bw.newLine();
                        int listSize = mList.size();
                        for(int index = 0; index < listSize;++index){
                            ModelSubtitlesInfo info = mList.get(index);
                            String line = String.valueOf(info.mVelocity);
                            // Road info is appended only when non-empty, so such lines read back
                            // through the one-field branch of readSubtitles.
                            if(!TextUtils.isEmpty(info.mRoadInfo)){
                                line += ";" + info.mRoadInfo;
                            }
                            bw.write(line);
                            bw.newLine();
                        }
                    } 
                    bw.close();
                    osw.close();
                    fos.close();
                } catch (Exception e) {
                    try {
                        bw.close();
                        osw.close();
                        fos.close();
                        // On any write failure the partly written file is removed, so readers find
                        // either no file or a complete one.
                        File file = new File(mPath);
                        if(file.exists()){
                            file.delete();
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }
}
