/*
 * Landscape playback screen that hosts the view built by ViewPlay. On the first resume after
 * launch, it checks the extras for a video list and an index. If both are there, it loads the list
 * into the ControlPlayManager singleton and sets the start index, then clears the extras. Later
 * resumes only resume the view, and onPause stops it, so playback follows the activity's visible
 * lifetime.
 */
package com.milelia.roadrecorder;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.milelia.core.control.ControlPlayManager;
import com.milelia.core.model.ModelConst;
import com.milelia.core.model.ModelRecordInfo;
import com.milelia.core.ui.ViewPlay;

import java.util.ArrayList;

/**
 * 播放视频界面
 */
public class PlayActivity extends Activity {

	private ViewPlay mCarDrvView;
	private LinearLayout mlayout;

	private int mPlayIndex = 0;
	// 启动时传入的视频列表参数
	private Bundle mShowBundle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_play);
		mlayout = (LinearLayout) findViewById(R.id.content);

		// mListener is a field initializer, which runs before onCreate, so it is already set here.
		mCarDrvView = new ViewPlay(PlayActivity.this,mListener);
		View drivingView = mCarDrvView.initView();

		RelativeLayout.LayoutParams cameraLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		cameraLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		// 添加播放布局
		if (drivingView != null) {
			mlayout.addView(drivingView, cameraLP);
		}
		mShowBundle = getIntent().getExtras();
	}

	@Override
	public void onResume() {

		// 如果包含视频列表 则需要设置
		if (mCarDrvView != null && mShowBundle != null
				&& mShowBundle.containsKey(ModelConst.KEY_BUNDLE_VIDEO_LIST)
				&& mShowBundle.containsKey(ModelConst.KEY_BUNDLE_VIDEO_INDEX)) { // 来源视频文件列表(视频播放）
			// 初始化播放巡航视频列表
			ArrayList<Parcelable> list = mShowBundle
					.getParcelableArrayList(ModelConst.KEY_BUNDLE_VIDEO_LIST);
			// The whole record list travels as element 0 of the parcelable list and is cast back
			// here.
			ArrayList<ModelRecordInfo> videoInfo = (ArrayList<ModelRecordInfo>) list
					.get(0);
			// 设置播放列表
			ControlPlayManager.getInstance().initPlayVideoList(videoInfo);
			// Falls back to index 0 when the value cannot be read as an int.
			mPlayIndex = mShowBundle.getInt(ModelConst.KEY_BUNDLE_VIDEO_INDEX, 0);
			mCarDrvView.setPlayVideoIndex(mPlayIndex);
			// Cleared so later resumes take the else branch instead of reloading the list and
			// jumping back to the start index.
			mShowBundle = null;
			mCarDrvView.updateStyle();
		} else {
			// Restarts what onPause stopped through mCarDrvView.onStop.
			mCarDrvView.onResume();
			mCarDrvView.updateStyle();
		}
		super.onResume();
	}

	@Override
	public void onPause() {

		// Stops playback whenever the screen leaves the foreground.
		if (mCarDrvView != null)
			mCarDrvView.onStop();
		super.onPause();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	/**
	 * Back in the playback view closes this screen.
	 */
	private ViewPlay.ViewPlayListener mListener = new ViewPlay.ViewPlayListener() {
		@Override
		public void onBackClick() {
			finish();
		}
	};
}
