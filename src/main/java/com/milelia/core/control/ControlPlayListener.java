/*
 * Callbacks from video playback: when a recording is ready, when it finishes, and each subtitle
 * update, with the date, elapsed seconds and remaining time.
 */
package com.milelia.core.control;

import com.milelia.core.model.ModelRecordInfo;
import com.milelia.core.model.ModelSubtitlesInfo;

public interface ControlPlayListener {
    public void onVideoPlayComplete(ModelRecordInfo info,long  date,long timeSeconds,long remainTime);
    public void onVideoPrepared(ModelRecordInfo info,long  date,long timeSeconds,long remainTime);
    public void updateSubtitlesInfo(ModelSubtitlesInfo info,long date,long timeSeconds,long remainTime);
}
