/*
 * Callback that receives each new Location fix pushed by UtilSysLocationManager.
 */
package com.milelia.core.util;

import android.location.Location;

public interface UtilLocationListener {
    void onLocationChange(Location loc);
}
