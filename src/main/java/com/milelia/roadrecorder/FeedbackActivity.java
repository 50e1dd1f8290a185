/*
 * Shows a landscape feedback form with title, content and contact fields. The send button needs
 * non-empty content and then starts a background thread. That thread posts the three trimmed
 * fields as form parameters and parses the reply as JSON. It then sends message 0 (success) or 1
 * (failure) to a main-thread handler, which shows a toast and closes the screen on success.
 */
package com.milelia.roadrecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.milelia.core.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户反馈 Activity
 */
public class FeedbackActivity extends Activity {

	/**
	 * Endpoint the feedback form is posted to.
	 */
	private static final String URL = "http://203.0.113.10/feedback.php";
	private FeedbackHandler mHandler;
	private ImageView mBackImageView;
	private Button mBtSend;
	private EditText mEtTitle;
	private EditText mEtContent;
	private EditText mEtContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_feedback);
		initUi();
	}

	private void initUi() {

		// 返回监听
		mBackImageView = (ImageView) findViewById(R.id.left_imageview);
		mBackImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
			}
		});
		mEtTitle = (EditText) findViewById(R.id.fb_title);
		mEtContent = (EditText) findViewById(R.id.fb_content);
		mEtContact = (EditText) findViewById(R.id.fb_contact);
		// Created on the main thread, so it binds to the main looper and handleMessage can show
		// toasts and call finish.
		mHandler = new FeedbackHandler();
		mBtSend = (Button) findViewById(R.id.fb_send);
		mBtSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Only content is required, and its length is checked before trimming, so
				// whitespace-only content passes here but is sent empty.
				if (mEtContent.getText().toString().length() > 0) {
					FeedbackAction();
				} else {
					Toast.makeText(FeedbackActivity.this, "内容为空", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	private void FeedbackAction() {

		// Each accepted tap starts its own thread and request.
		FeedbackThread feedbackThread = new FeedbackThread();
		// 新建线程提交反馈
		new Thread(feedbackThread).start();
	}

	// 处理反馈消息
	@SuppressLint("HandlerLeak")
	class FeedbackHandler extends Handler {

		public FeedbackHandler() {
		}

		public FeedbackHandler(Looper looper) {
			super(looper);
		}

		// 接收数据
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// 0 means sent and 1 means failed; any other value is ignored.
			switch (msg.what) {
			// 发送成功
				case 0: {
					Toast.makeText(FeedbackActivity.this, "发送成功", Toast.LENGTH_SHORT)
							.show();
					FeedbackActivity.this.finish();
					break;
				}

				// 发送失败
				case 1: {
					Toast.makeText(FeedbackActivity.this, "发送失败", Toast.LENGTH_SHORT)
							.show();
					break;
				}
			}
		}
	}

	// 通过HttpUtils发送反馈，并通过Handler通知主线程更新界面ui
	class FeedbackThread implements Runnable {

		@Override
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("title", mEtTitle.getText().toString().trim());
			params.put("content", mEtContent.getText().toString().trim());
			params.put("contact", mEtContact.getText().toString().trim());
			String result;
			Message msg = new Message();
			try {
				result = HttpUtils.sendPostRequest(URL, params);
				JSONObject json = new JSONObject(result);
				// Any JSON object with a "state" key counts as success whatever its value; a reply
				// that is not JSON throws and is reported as failure.
				if (json.has("state")) {
					msg.what = 0;
				} else {
					msg.what = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 1;
			}
			// Posts the result from the worker thread to the main-thread handler.
			mHandler.sendMessage(msg);
		}
	}
}
