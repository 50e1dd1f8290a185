/*
 * Wraps the Android LocationManager in a lazily created singleton that tracks the GPS provider.
 * startNaviLocate registers a location listener and a GPS status listener; each fix is stored as
 * the current location, copied out to every registered UtilLocationListener, and marks the
 * location as valid. Provider on/off events are sent as Messages to every Handler in a static
 * list, and status events refresh a count of satellites used in the fix. stopNaviLocate removes
 * both listeners and clears the valid flag, so the start and stop calls are meant to come in
 * pairs.
 */
package com.milelia.core.util;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UtilSysLocationManager {

    /**
     * Message what value for provider events; arg1 carries GPS_STATUS_OPEN or GPS_STATUS_CLOSE,
     * arg2 is 0.
     */
    public static final int MSG_GPS_SERVICE_EVNET = 101;
    public static final int GPS_STATUS_OPEN = 4;
    public static final int GPS_STATUS_CLOSE = 5;
    private static final String TAG = "syslocation manager";
    private static volatile UtilSysLocationManager mInstance = null;
    /**
     * Passed to requestLocationUpdates as the minimum time; together with a zero minimum distance,
     * it asks for updates as often as the provider gives them.
     */
    private static final int LOC_TIME_SET_FOR_NAVI = 0;
    private static final float GPS_UPDATE_MIN_DIST = 0;

    public static final int GPS_MIN_SATELITE_COUNT = 0;

    /**
     * Static, so registered handlers stay registered across destory() and a later getInstance().
     */
    private final static List<Handler> outboxHandlers = new ArrayList<Handler>();
    /**
     * Static flag set true after the first delivered fix and false again by stopNaviLocate.
     */
    private static boolean mIsSysLocationValid = false;
    private GpsStatus mGpsStatus;

    private UtilSysLocationManager() {
    }

    public static void registerMessageHandler(Handler handler) {

        outboxHandlers.add(handler);
    }

    public static void unRegisterMessageHandler(Handler handler) {
        outboxHandlers.remove(handler);
    }

    /**
     * Message.obtain binds each message to its handler, so every registered handler gets its own
     * Message delivered on that handler's thread.
     */
    private static void dispatchMessage(int what, int arg1, int arg2) {
        if (outboxHandlers.isEmpty()) {
            return;
        } else {
            for (Handler handler : outboxHandlers) {
                Message msg = Message.obtain(handler, what, arg1, arg2, null);
                msg.sendToTarget();
            }
        }
    }

    private Location mCurLocation = null;

    private LocationManager mSysLocManager = null;

    private ArrayList<UtilLocationListener> mLocObservers = new ArrayList<UtilLocationListener>();
    private int mSatellitesNum = 0;

    public static UtilSysLocationManager getInstance() {
        if (mInstance == null) {
            mInstance = new UtilSysLocationManager();
        }
        return mInstance;
    }

    /**
     * Drops the instance; a later getInstance builds a fresh one with no LocationManager and no
     * observers, so init or startNaviLocate must run again.
     */
    public static void destory() {
        if (mInstance != null) {
            mInstance.unInit();
        }
        mInstance = null;
    }

    /**
     * Only fetches the LocationManager; no updates are requested until startNaviLocate.
     */
    public synchronized void init(Context context) {
        UtilLog.e(TAG, "[LocationClient] init");

        if (mSysLocManager == null) {
            mSysLocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    public synchronized void unInit() {
        UtilLog.e(TAG, "[LocationClient] unInit");
    }

    public void addLocationChangeLister(UtilLocationListener listener) {
        synchronized (mLocObservers) {
            mLocObservers.add(listener);
        }
    }

    /**
     * Silently does nothing while mSysLocManager is null, so call it after init or
     * startNaviLocate.
     */
    public void addNmeaListener(GpsStatus.NmeaListener listener) {
        if (mSysLocManager != null) {
            mSysLocManager.addNmeaListener(listener);
        }
    }

    public void removeLocationChangeLister(UtilLocationListener listener) {
        synchronized (mLocObservers) {
            mLocObservers.remove(listener);
        }
    }

    /**
     * Locks the same monitor as the write in onLocationChanged; returns null before the first fix.
     */
    public Location getCurLocation() {
        synchronized (this) {
            return mCurLocation;
        }
    }

    /**
     * Reports false when there is no manager or when the provider check throws.
     */
    public boolean isGpsEnabled() {
        boolean enable = false;
        if (mSysLocManager == null) {
            enable = false;
        } else {
            try {
                enable = mSysLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                enable = false;
            }
        }
        return enable;
    }

    public boolean isSysLocationValid() {
        return mIsSysLocationValid;
    }

    public synchronized void startNaviLocate(Context context) {
        UtilLog.e(TAG, "[navi] startLocate");
        initSystemLocation(context);
    }

    public synchronized void stopNaviLocate() {
        UtilLog.e(TAG, "[navi] stopLocate");
        // Exceptions from removing the listeners are swallowed, and the valid flag is reset either
        // way.
        try {
            if (mSysLocManager != null) {
                mSysLocManager.removeUpdates(mLocationListener);
                mSysLocManager.removeGpsStatusListener(mGpsStatusListener);
            }
        } catch (Exception e) {
        }
        mIsSysLocationValid = false;
    }

    private void initSystemLocation(Context context) {
        UtilLog.e(TAG, "[system] initSystemLocation");
        try {
            if (mSysLocManager == null) {
                mSysLocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }
            // Both listeners are fields, so stopNaviLocate removes exactly the objects registered
            // here.
            mSysLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOC_TIME_SET_FOR_NAVI, GPS_UPDATE_MIN_DIST, mLocationListener);
            mSysLocManager.addGpsStatusListener(mGpsStatusListener);
        } catch (SecurityException e) {
            // 没有定位权限，无法定位：isGpsEnabled()为false，调用者提示GPS未开启
            mSysLocManager = null;
        } catch (Exception e) {
        }
    }

    private GpsStatus.Listener mGpsStatusListener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {
            // Recomputes the used-in-fix satellite count on every GPS status event.
            mSatellitesNum = getSatellitesNum();
        }
    };

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Written under the instance lock so getCurLocation sees the latest fix.
            synchronized (UtilSysLocationManager.this) {
                mCurLocation = location;
            }

            ArrayList<UtilLocationListener> observers = null;
            synchronized (mLocObservers) {
                // Copying under the lock lets observers add or remove themselves during the
                // callback without a ConcurrentModificationException, and the lock is not held
                // while calling out.
                observers = new ArrayList<UtilLocationListener>(mLocObservers);
            }
            if (observers != null) {
                for (UtilLocationListener observer : observers) {
                    if (observer != null) {
                        observer.onLocationChange(mCurLocation);
                    }
                }
            }
            // Set only after the observers have been notified, so it first turns true once a fix
            // has been delivered.
            mIsSysLocationValid = true;

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            UtilLog.e(TAG, "onProviderEnabled:" + provider);
            dispatchMessage(MSG_GPS_SERVICE_EVNET, GPS_STATUS_OPEN, 0);
        }

        @Override
        public void onProviderDisabled(String provider) {
            UtilLog.e(TAG, "onProviderDisabled:" + provider);
            dispatchMessage(MSG_GPS_SERVICE_EVNET, GPS_STATUS_CLOSE, 0);
        }
    };

    private int getSatellitesNum() {
        if (mSysLocManager != null) {
            // The first call lets getGpsStatus allocate the object, and later calls refill that
            // same object.
            if (mGpsStatus == null) {
                mGpsStatus = mSysLocManager.getGpsStatus(null);
            } else {
                mSysLocManager.getGpsStatus(mGpsStatus);
            }

            Iterable<GpsSatellite> allSatellites = mGpsStatus.getSatellites();
            Iterator<GpsSatellite> it = allSatellites.iterator();
            int count = 0;
            while (it.hasNext()) {
                GpsSatellite satellite = it.next();
                // Counts only satellites used in the current fix; for example, 8 visible with 5
                // used gives 5.
                if (satellite.usedInFix()) {
                    count++;
                }
            }
            return count;
        } else {
            return 0;
        }
    }

}
