/*
 * Orders ModelRecordInfo records by ascending mDate, comparing the two millisecond times directly
 * and returning -1, 0 or 1.
 */
package com.milelia.core.util;

import com.milelia.core.model.ModelRecordInfo;

import java.util.Comparator;

/**
 * 算法比较器
 */
public class UtilComparator implements Comparator<ModelRecordInfo> {

    @Override
    public int compare(ModelRecordInfo lhs, ModelRecordInfo rhs) {
        long t1 = lhs.mDate.getTime();
        long t2 = rhs.mDate.getTime();
        // Equal times leave ret at 0.
        int ret = 0;
        if (t1 < t2) {
            ret = -1;
        } else if (t1 > t2) {
            ret = 1;
        }
        return ret;
    }

}
