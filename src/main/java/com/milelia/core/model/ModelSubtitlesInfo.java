/*
 * Serializable snapshot of the per-moment values shown with a recording: a velocity, two time
 * values and road text.
 */
package com.milelia.core.model;

import java.io.Serializable;

public class ModelSubtitlesInfo implements Serializable{
    private static final long serialVersionUID = 20121012;
    public int      mVelocity;
    public long     mRecordTime;

    public long     mCrruentTime;
    public String   mRoadInfo;

    public ModelSubtitlesInfo(){}

    /**
     * Copies each field; the road String reference is shared, not duplicated.
     */
    public ModelSubtitlesInfo(ModelSubtitlesInfo info){
        this.mVelocity   = info.mVelocity;
        this.mRecordTime = info.mRecordTime;
        this.mCrruentTime= info.mCrruentTime;
        this.mRoadInfo   = info.mRoadInfo;
    }
    
}
