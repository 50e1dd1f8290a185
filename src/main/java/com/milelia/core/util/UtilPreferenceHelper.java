/*
 * Gives singleton access to one private SharedPreferences file for reading and writing int and
 * boolean settings by key. Reads return the given default when the key is absent.
 */
package com.milelia.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置的读写，保存在应用的SharedPreferences中
 */
public class UtilPreferenceHelper {

    private static final String PREFERENCE_NAME = "roadrecorder";

    private static UtilPreferenceHelper mInstance;

    private Context mContext;

    private SharedPreferences mPreferences;

    private UtilPreferenceHelper(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized UtilPreferenceHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The instance always holds the application context, never the caller's, and is rebuilt
        // only when that context differs from the one it holds.
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new UtilPreferenceHelper(appContext);
        }
        return mInstance;
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        // commit() writes to storage synchronously on the calling thread, and its boolean result
        // is ignored here.
        mPreferences.edit().putInt(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }
}
