/*
 * Splash screen that chooses a guide image by screen size, then opens RoadRecorderActivity after a
 * 1000 ms delayed message, unless the screen is already finishing.
 */
package com.milelia.roadrecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.widget.ImageView;

/**
 * 启动屏<br>
 * 1，展示启动图片<br>
 * 2，1秒钟后进入应用界面<br>
 */
public class GuideActivity extends Activity {

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isFinishing()) {// 1秒内已离开启动屏时不再进入应用界面
				startActivity(new Intent(GuideActivity.this, RoadRecorderActivity.class));
			}
			// Finishes in both cases, so the splash is never returned to.
			GuideActivity.this.finish();
		}
	};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        Display display = getWindowManager().getDefaultDisplay();
        switchDisplay(display.getWidth(),display.getHeight());

        mHandler.sendEmptyMessageDelayed(0, 1000);
    }

    private void switchDisplay(int w,int h){
        ImageView iv_guide= (ImageView) findViewById(R.id.iv_guide);

        // Width buckets in pixels: 240 wide gives guide_s; 480x640 gives guide_m; 480x800 gives
        // guide_h because height is 700 or more; 720 wide gives guide_xh.
        if (w<300){//sss
            iv_guide.setImageResource(R.drawable.guide_s);
        }else if (w>=300 && w<600){//mmm
            if (h<700) {
                iv_guide.setImageResource(R.drawable.guide_m);
            }else {//hhh
                iv_guide.setImageResource(R.drawable.guide_h);
            }
        }else if (w>=600){//xh
            iv_guide.setImageResource(R.drawable.guide_xh);
        }
    }

}
