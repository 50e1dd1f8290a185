/*
 * Landscape screen with a back button, a link to FeedbackActivity and an expandable list built
 * from string resources. initData makes three groups (introduction, disclaimer, version) with
 * four, two and one child rows. Each row is a one-entry map, and SimpleExpandableListAdapter
 * copies the "group" or "child" value into a text view by key. initView must run before initData,
 * because initData sets the adapter on the list view that initView finds.
 */
package com.milelia.roadrecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更多设置界面 Activty
 */
public class MoreActivity extends Activity {

	private ExpandableListView mExpandableListView;
	private ImageView mBackImageView = null;
	private TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_more);
		initView();
		initData();
	}

	private void initView() {

		mBackImageView = (ImageView) findViewById(R.id.left_imageview);
		mExpandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
		mTextView = (TextView) findViewById(R.id.tv_more_feedback);
		mTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 启动 FeedbackActivity
				startActivity(new Intent(MoreActivity.this,FeedbackActivity.class));
			}
		});
		// Back finishes the screen and returns to the previous activity.
		mBackImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Each row is a single-entry map whose key must match the from-arrays given to the adapter
	 * below.
	 */
	private void initData() {

		// 1. 生成group节点的item
		Map<String, String> title1 = new HashMap<String, String>();
		Map<String, String> title2 = new HashMap<String, String>();
		Map<String, String> title3 = new HashMap<String, String>();
		title1.put("group", getResources().getString(R.string.more_introduce));
		title2.put("group", getResources().getString(R.string.more_disclaimer));
		title3.put("group", getResources().getString(R.string.more_version));
		// List order sets the group index; the child lists must be added to childs in the same
		// order.
		List<Map<String, String>> gruops = new ArrayList<Map<String, String>>();
		gruops.add(title1);
		gruops.add(title2);
		gruops.add(title3);

		// 2. 生成分支节点
		// 第一个节点组 1
		Map<String, String> content1 = new HashMap<String, String>();
		Map<String, String> content2 = new HashMap<String, String>();
		Map<String, String> content3 = new HashMap<String, String>();
		Map<String, String> content40 = new HashMap<String, String>();
		content1.put("child",
				getResources().getString(R.string.more_introduce_1));
		content2.put("child",
				getResources().getString(R.string.more_introduce_2));
		content3.put("child",
				getResources().getString(R.string.more_introduce_3));
		content40.put("child",
				getResources().getString(R.string.more_introduce_4));
		List<Map<String, String>> childs1 = new ArrayList<Map<String, String>>();
		childs1.add(content1);
		childs1.add(content2);
		childs1.add(content3);
		childs1.add(content40);

		Map<String, String> content4 = new HashMap<String, String>();
		Map<String, String> content5 = new HashMap<String, String>();

		// 第二个节点组 2
		content4.put("child",
				getResources().getString(R.string.more_disclaimer_1));
		content5.put("child",
				getResources().getString(R.string.more_disclaimer_2));
		List<Map<String, String>> childs2 = new ArrayList<Map<String, String>>();
		childs2.add(content4);
		childs2.add(content5);

		Map<String, String> content6 = new HashMap<String, String>();

		// 第三个节点组 3
		content6.put("child", getResources()
				.getString(R.string.more_version_1));
		List<Map<String, String>> childs3 = new ArrayList<Map<String, String>>();
		childs3.add(content6);
		// 3. 装载分支节点
		List<List<Map<String, String>>> childs = new ArrayList<List<Map<String, String>>>();
		childs.add(childs1);
		childs.add(childs2);
		childs.add(childs3);

		// 4. 创建adapter
		SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
				this, gruops, R.layout.expandablelistview_groups,
				new String[] { "group" }, new int[] { R.id.textGroup }, childs,
				R.layout.expandablelistview_child, new String[] { "child" },
				new int[] { R.id.textChild });

		mExpandableListView.setAdapter(adapter);

		// Asks the list to refresh from the adapter's current data.
		adapter.notifyDataSetChanged();
	}
}
