/*
 * Callbacks a recorder uses to tell the UI about recording events: recordings that are too short
 * or too long, full storage with or without loop recording, SD card events, pauses from phone
 * calls, failed starts and subtitle info updates. Some callbacks expect the UI to stop recording.
 */
package com.milelia.core.control;

import com.milelia.core.model.ModelSubtitlesInfo;

/**
 * 在录制的时候，用来获取底层发送过来的数据变化，方便上层作界面操作
 *
 */
public interface ControlRecordListener {
	/**
	 * 由于录制时间太短导致文件无效
	 */
	public void handleRecordLengthInvalid();

	/**
	 * 存储空间已经满了，正在循环录制，只会在第一次调用
	 */
	public void storageFullDoRecycleRecord();

	/**
	 * 录制暂停的时候，比如接到电话，也会通知界面作相应处理
	 */
	public void handleTelephone();

	public void handleSDcardFull();

	public void handleSDcardChange();

	/**
	 * 录制时间过长，前端需要调用停止录制
	 */
	public void recordLengthFinish();

	/**
	 * 查询存储空间已经满了，循环录制不用管它，供前台暂时使用，那个时候是无声息就停止了。
	 */
	public void storageFull();

	public void updateInfo(ModelSubtitlesInfo infoModel);

	/**
	 * 调用start录制接口，录制没有开始的时候，会回调这个接口，前端需要调用stop接口停掉
	 */
	public void handleStartRecordFail();
}
