/*
 * Shared constants for the recording code: keys for bundles and stored settings, the choices and
 * defaults for record length and storage, byte sizes, a timeout and date patterns.
 */
package com.milelia.core.model;

public class ModelConst {
    // KEY
    public static final String KEY_BUNDLE_VIDEO_LIST            = "KEY_BUNDLE_VIDEO_LIST";
    public static final String KEY_BUNDLE_VIDEO_INDEX           = "KEY_BUNDLE_VIDEO_INDEX";
    public static final String KEY_RECYCLE_RECORD                  = "record_RECYCLE_RECORD";
    public static final String KEY_RECORD_ONCE_MAX_LENGTH          = "record_RECORD_ONCE_MAX_LENGTH";
    public static final String KEY_RECORD_MAX_STORAGE              = "record_RECORD_MAX_STORAGE";
    /**
     * Despite its KEY_ prefix this holds a date pattern, not a key.
     */
    public static final String KEY_SAVE_RECORD_FILE_TIME_FOMART_STRING = "yyyy-MM-dd-HH-mm-ss";

    public static final String KEY_BUNDLE_VIDEO_LIST_NEED_REFRESH = "KEY_BUNDLE_VIDEO_LIST_NEED_REFRESH";
    //DEFAULT
    public static final int[] RECORD_LENGTH        =               new int[] {2,5};
    /**
     * The default equals the first entry of RECORD_LENGTH.
     */
    public static final int   DEFAULT_RECORD_ONCE_MAX_LENGTH       = 2;
    /**
     * Matches the first entry of MAX_STORAGE.
     */
    public static final int   DEFAULT_MAX_STORAGE                  = 500;//M
    public static final int[] MAX_STORAGE                          = new int[]{500,1024,2048};//M

    /**
     * 1024 * 1024 = 1048576 bytes.
     */
    public static final long  SIZE_MB                              = 1024*1024;

    /**
     * 5 * 1048576 = 5242880 bytes, which fits in an int.
     */
    public static final int RECORD_ALERT_STORAGE_DEFICIENT         = (int) (SIZE_MB * 5);//5M
    public static final int AUTO_HIDE_UI_TIMEOUT                   = 5000;

    public static final int    VALID_VIDEO_LENGTH                     = 3;

    //VEDIO_PATH
    public static final String VEDIO_PATH = "/VRecord/";

    //TIME FOMART
    public static final String LIST_ITEM_TIME_FOMART_STRING          = "yyyy/MM/dd HH:mm";
}
