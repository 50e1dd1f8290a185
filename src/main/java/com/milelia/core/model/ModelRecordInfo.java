/*
 * Serializable description of one saved recording: video path, length and subtitle file path, with
 * mDate set to the time the object is constructed.
 */
package com.milelia.core.model;

import java.io.Serializable;
import java.util.Date;

public class ModelRecordInfo implements Serializable{
    private static final long serialVersionUID = 20121011;
    public String   mVideoFilePath;
    public int      mVideoLength;
    public Date     mDate;
    public String   mSubtitlesFilePath;
    
    public  ModelRecordInfo(){
        mDate = new Date();
    }
}
