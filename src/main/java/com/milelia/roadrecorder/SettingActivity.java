/*
 * Shows the recording settings as a horizontal list where the tapped position picks an action: 0
 * and 1 open list dialogs for the per-clip recording length and the storage limit, 2 flips the
 * recycle-record preference, 3 opens MoreActivity. Every value is stored through
 * UtilPreferenceHelper, and after each change the horizontal adapter is notified so its items can
 * redraw. Each dialog keeps a pending choice in an int field, 0 meaning none, which row taps set
 * and the confirm button saves. initData must fill the label arrays before either dialog is built.
 */
package com.milelia.roadrecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.milelia.core.model.ModelConst;
import com.milelia.core.ui.ViewBaseDialog;
import com.milelia.core.ui.ViewListDialog;
import com.milelia.core.util.UtilPreferenceHelper;
import com.milelia.core.util.UtilRoadRecorder;
import com.milelia.roadrecorder.control.HorizontalListView;
import com.milelia.roadrecorder.control.SettingHorizontalAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends Activity {

	/**
	 * Row map keys; SimpleAdapter binds them to the row's text view and image view in that order.
	 */
	private static final String KEY_ITEM_TEXT = "KEY_ITEM_TEXT";
	private static final String KEY_ITEM_IMAGE = "KEY_ITEM_IMAGE";

	private ViewGroup mViewGroup = null;
	private HorizontalListView mListView = null;
	private SettingHorizontalAdapter mHorizontalAdapter = null;
	private ImageView mBackImageView = null;

	private ViewListDialog mSetRecordTimeDialog;
	/**
	 * Row data for the record-length dialog, refilled in place by updateRecordLength so the same
	 * list stays bound to mRecordTimeAdapter.
	 */
	private List<Map<String, Object>> mRecordTimeMap = new ArrayList<Map<String, Object>>();
	private SimpleAdapter mRecordTimeAdapter = null;
	/**
	 * One label per RECORD_LENGTH entry, built once in initData.
	 */
	private String[] mRecordTimeStr = null;
	private int mCheckedRecordTime = 0;	//	 0: unchecked, > 0: checked value

	private ViewListDialog mSetStorageMapDialog;
	private List<Map<String, Object>> mStorageMap = new ArrayList<Map<String, Object>>();
	private SimpleAdapter mStorageMapAdapter = null;
	/**
	 * One label per MAX_STORAGE entry plus a final label showing free SD card space.
	 */
	private String[] mStorageMapStr = null;
	private int mCheckedStorageMap = 0;	//	 0: unchecked, > 0: checked value

	/**
	 * Set to this in onCreate and used by the anonymous listeners for preference access and
	 * toasts.
	 */
	private Activity mActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_setting);
		mActivity = this;

		// initView must run first because updateViewWitchOrientation attaches the adapter to the
		// list view it finds.
		initView();
		updateViewWitchOrientation();
		// Fills the label arrays the dialogs read; it completes in onCreate, before any item can
		// be tapped.
		initData();
	}

	private void initView() {

		mListView = (HorizontalListView) findViewById(R.id.horiontal_list_view);
		mBackImageView = (ImageView) findViewById(R.id.left_imageview);
		mBackImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});

	}

	private void updateViewWitchOrientation() {

		// Created only once; later calls reuse the same adapter.
		if (mHorizontalAdapter == null) {
			mHorizontalAdapter = new SettingHorizontalAdapter(this);
		}
		mListView.setVisibility(View.VISIBLE);

		mListView.setAdapter(mHorizontalAdapter);
		if (mHorizontalAdapter != null) {
			mHorizontalAdapter.notifyDataSetChanged();
		}

		setOnListItemClickedListener();
	}

	private void setOnListItemClickedListener() {

		if (mListView != null ) {
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// The action is picked by position alone, so each branch depends on the order
					// of items in the horizontal list.
					if (position == 0) {	//	Setting Record Time
						onRecordLengthItemClicked();
					}
					else if (position== 1 ) {	// Setting Storage
						onStorageItemClicked();
					}
					else if (position== 2 ) {	//	RecycleRecord
						// Read with default true, so an unset preference becomes false on the
						// first tap and then alternates.
						boolean value = UtilPreferenceHelper.getInstance(SettingActivity.this.getApplicationContext()).getBoolean(ModelConst.KEY_RECYCLE_RECORD, true);
						UtilPreferenceHelper.getInstance(SettingActivity.this.getApplicationContext()).putBoolean(ModelConst.KEY_RECYCLE_RECORD, !value);
						if (mHorizontalAdapter != null) {
							mHorizontalAdapter.notifyDataSetChanged();
						}
					}
					else if (position == 3) {
						showMore();
					}
				}
			});
		}
	}

	private void showMore() {
        Intent intent = new Intent();
        intent.setClass(SettingActivity.this, MoreActivity.class);
        startActivity(intent);
	}

	private void initData() {
		// Labels are the RECORD_LENGTH value plus the minutes suffix, so 3 becomes 3分钟;
		// updateRecordLength builds the current value the same way to find its row.
		mRecordTimeStr = new String[ModelConst.RECORD_LENGTH.length];
		// One slot more than MAX_STORAGE for the free-space label.
		mStorageMapStr = new String[ModelConst.MAX_STORAGE.length + 1];
		int index = 0;
		for (index = 0; index < ModelConst.RECORD_LENGTH.length; ++index) {
			mRecordTimeStr[index] = ModelConst.RECORD_LENGTH[index] + "分钟";
		}
		for (index = 0; index < ModelConst.MAX_STORAGE.length; ++index) {
			// Entries are multiplied by SIZE_MB and formatted exactly as updateStorage formats the
			// current value, so the two strings can match.
			mStorageMapStr[index] = UtilRoadRecorder.FormatFileSize(ModelConst.MAX_STORAGE[index] * ModelConst.SIZE_MB);
		}
		// Free space is read once here, so this label stays fixed while the activity is open.
		mStorageMapStr[ModelConst.MAX_STORAGE.length] = "SD卡剩余" + UtilRoadRecorder.FormatFileSize(UtilRoadRecorder.getSDFreeSizeInBytes());
	}

	private void onRecordLengthItemClicked() {
		// The stored length, or the default when unset, decides which row starts checked.
		int value = UtilPreferenceHelper.getInstance(mActivity).getInt(ModelConst.KEY_RECORD_ONCE_MAX_LENGTH, ModelConst.DEFAULT_RECORD_ONCE_MAX_LENGTH);
		updateRecordLength(value);
		// A new adapter and dialog are built on each tap, both over the shared mRecordTimeMap.
		mRecordTimeAdapter = new SimpleAdapter(this.getApplicationContext(), mRecordTimeMap,
				R.layout.list_item, new String[] { KEY_ITEM_TEXT, KEY_ITEM_IMAGE }, new int[] { R.id.text_view, R.id.image_view });
		mSetRecordTimeDialog = new ViewListDialog(this).setAdapter(mRecordTimeAdapter)
				.setTitleText(R.string.record_record_once_max_length).setFirstBtnText(R.string.alert_confirm)
				.setOnFirstBtnClickListener(new ViewBaseDialog.OnNaviClickListener() {
					public void onClick() {
						// Confirm does nothing until a row has been tapped; after saving it clears
						// the pending choice and closes the dialog.
						if (mCheckedRecordTime > 0) {
							UtilPreferenceHelper.getInstance(mActivity).putInt(ModelConst.KEY_RECORD_ONCE_MAX_LENGTH, mCheckedRecordTime);
							if (mHorizontalAdapter != null) {
								mHorizontalAdapter.notifyDataSetChanged();
							}
							mCheckedRecordTime = 0;
							if (mSetRecordTimeDialog != null && mSetRecordTimeDialog.isShowing() ) {
								mSetRecordTimeDialog.cancel();
								mSetRecordTimeDialog = null;
							}
						}
					}
				}).setSecondBtnText(R.string.alert_cancel).setOnSecondBtnClickListener(new ViewBaseDialog.OnNaviClickListener() {
					public void onClick() {
					}
				}).setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
											View view, int position, long id) {
						// Positions map one to one onto RECORD_LENGTH; the rows are rebuilt with
						// the tapped value checked, so the mark follows the selection before
						// confirm.
						if (position >= 0 && position < ModelConst.RECORD_LENGTH.length ) {
							mCheckedRecordTime = ModelConst.RECORD_LENGTH[position];
							updateRecordLength(mCheckedRecordTime);
							mRecordTimeAdapter.notifyDataSetChanged();
						}
					}
				});
		if (mSetRecordTimeDialog != null && !mSetRecordTimeDialog.isShowing() ) {
			mSetRecordTimeDialog.show();
		}
	}

	private void updateRecordLength(int value) {
		// Cleared and refilled rather than replaced because the adapter holds this list. A stored
		// value missing from RECORD_LENGTH leaves every row unchecked.
		mRecordTimeMap.clear();
		String setValue = value + "分钟";
		for (int index = 0; index < mRecordTimeStr.length; ++index ) {
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put(KEY_ITEM_TEXT, mRecordTimeStr[index]);
			if (setValue.contentEquals(mRecordTimeStr[index]) ) {
				dataMap.put(KEY_ITEM_IMAGE, R.drawable.ic_check_box_checked);
			}
			else {
				dataMap.put(KEY_ITEM_IMAGE, R.drawable.ic_check_box_unchecked);
			}
			mRecordTimeMap.add(dataMap);
		}
	}

	private void onStorageItemClicked() {
		int value = UtilPreferenceHelper.getInstance(mActivity).getInt(ModelConst.KEY_RECORD_MAX_STORAGE, ModelConst.DEFAULT_MAX_STORAGE);
		updateStorage(value);
		mStorageMapAdapter = new SimpleAdapter(this.getApplicationContext(), mStorageMap, R.layout.list_item,
				new String[] { KEY_ITEM_TEXT, KEY_ITEM_IMAGE},
				new int[] { R.id.text_view, R.id.image_view });
		mSetStorageMapDialog = new ViewListDialog(mActivity).setAdapter(mStorageMapAdapter)
				.setTitleText(R.string.record_record_max_storage)
				.setFirstBtnText(R.string.alert_confirm).setOnFirstBtnClickListener(new ViewBaseDialog.OnNaviClickListener() {
					public void onClick() {
						// Space already used by the video folder, in the same SIZE_MB units as the
						// choice; the int cast drops any remainder.
						int fileSize = (int) (UtilRoadRecorder.getFileFolderUsedSizeInBytes(UtilRoadRecorder.GetSDCardPath() + ModelConst.VEDIO_PATH) / ModelConst.SIZE_MB);
						if ( mCheckedStorageMap > 0) {
							// A limit below what is already used is refused with a toast worded by
							// the recycle preference, and the dialog stays open. Example: with
							// 1500 units used, picking 1024 is refused and picking 2048 is saved.
							if (mCheckedStorageMap < fileSize ) {
								boolean isRecycle = UtilPreferenceHelper.getInstance(mActivity).getBoolean(ModelConst.KEY_RECYCLE_RECORD, true);
								if (isRecycle ) {
									Toast.makeText(mActivity, R.string.record_set_storage_recycle_set_less_set, Toast.LENGTH_SHORT).show();
								}
								else {
									Toast.makeText(mActivity, R.string.record_set_storage_recycle_not_set_less_set, Toast.LENGTH_SHORT).show();
								}
							}
							else {
								// Saved only after the size check passes; then the pending choice
								// is cleared and the dialog closed, as in the record-length
								// dialog.
								UtilPreferenceHelper.getInstance(mActivity).putInt(ModelConst.KEY_RECORD_MAX_STORAGE, mCheckedStorageMap);
								if (mHorizontalAdapter != null) {
									mHorizontalAdapter.notifyDataSetChanged();
								}
								mCheckedStorageMap = 0;
								if (mSetStorageMapDialog != null && mSetStorageMapDialog.isShowing()) {
									mSetStorageMapDialog.cancel();
									mSetStorageMapDialog = null;
								}
							}
						}
					}
				}).setSecondBtnText(R.string.alert_cancel).setOnSecondBtnClickListener(new ViewBaseDialog.OnNaviClickListener() {
					public void onClick() {
					}
				}).setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// The bound stops at MAX_STORAGE.length, so tapping the last, free-space
						// row selects nothing.
						if (position >= 0 && position < ModelConst.MAX_STORAGE.length ) {
							mCheckedStorageMap = ModelConst.MAX_STORAGE[position];
							updateStorage(mCheckedStorageMap);
							mStorageMapAdapter.notifyDataSetChanged();
						}
					}
				});
		if (mSetStorageMapDialog != null && !mSetStorageMapDialog.isShowing() ) {
			mSetStorageMapDialog.show();
		}
	}

	private void updateStorage(int value) {
		mStorageMap.clear();
		// Formatted like the MAX_STORAGE labels so the equality test below can mark the current
		// row.
		String setValue = UtilRoadRecorder.FormatFileSize(value * ModelConst.SIZE_MB);
		for (int index = 0; index < mStorageMapStr.length; ++index ) {
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put(KEY_ITEM_TEXT, mStorageMapStr[index]);
			if (setValue.contentEquals(mStorageMapStr[index]) ) {
				dataMap.put(KEY_ITEM_IMAGE, R.drawable.ic_check_box_checked);
			}
			else {
				dataMap.put(KEY_ITEM_IMAGE, R.drawable.ic_check_box_unchecked);
			}
			// the last entry only shows the free SD card space and has no check box
			if ( index == (mStorageMapStr.length - 1) ) {
				dataMap.put(KEY_ITEM_IMAGE, null);
			}
			mStorageMap.add(dataMap);
		}
	}

}
