/*
 * Registers one GPS status listener and two GPS location listeners with Android's LocationManager,
 * and stopUpdates removes all three. requestUpdates uses the caller's time and distance for one
 * listener and a fixed 5-second, zero-distance interval for the other, with callbacks on the app's
 * main looper. A SecurityException during registration becomes an AMapLocation with an
 * AMapLocException, sent to the handler with what code 100. Status events reach onGpsStatus
 * through GpsStatusHandler.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.amap.api.location.core.AMapLocException;

import java.util.Iterator;

public class GpsController {
    /**
     * Interval in milliseconds for the second GPS registration, whose zero minimum distance makes
     * it fire on time alone.
     */
    private static final long FIXED_UPDATE_INTERVAL = 5000L;
    Context context;
    a helper;
    public LocationManager locationManager;
    LocationListener locationListener;
    
    LocationListener gpsLocationListener;
    /**
     * Built during field initialisation with a back-reference to this controller, so the listener
     * exists before the constructor body runs.
     */
    private final GpsStatus.Listener gpsStatusListener = new GpsStatusHandler(this);
    a.a_2 handler;

    GpsController(Context context, LocationManager locationmanager, a.a_2 handler, a helper) {
        locationManager = null;
        locationListener = new e(this);
        gpsLocationListener = new f(this);
        this.context = context;
        locationManager = locationmanager;
        this.helper = helper;
        this.handler = handler;
    }
    
    void requestUpdates(long minTime, float minDistance) {
        try {
        	Looper mainLooper = this.context.getMainLooper();
            // Looper.prepare runs only when the calling thread has no looper yet, since preparing
            // a thread twice throws.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            
            this.locationManager.addGpsStatusListener(this.gpsStatusListener);
            this.locationManager.requestLocationUpdates("gps", minTime, minDistance, this.gpsLocationListener, mainLooper);
            this.locationManager.requestLocationUpdates("gps", FIXED_UPDATE_INTERVAL, 0.0F, this.locationListener, mainLooper);
            
        } catch(SecurityException ex) {
            Message message = Message.obtain();
            AMapLocation location = new AMapLocation("");
            location.setAMapException(new AMapLocException("获取基站/WiFi信息为空或失败"));
            location.setProvider("gps");
            message.obj = location;
            message.what = 100;
            // With no handler set, the failure is dropped without notice.
            if(this.handler != null)
                this.handler.sendMessage(message);
        } catch(Throwable ex) {
            ex.printStackTrace();
        }
    }
    
    void idle() {
        
    }
    
    void stopUpdates() {
        if(this.gpsLocationListener != null)
            this.locationManager.removeUpdates(this.gpsLocationListener);
        if(this.gpsStatusListener != null)
            this.locationManager.removeGpsStatusListener(this.gpsStatusListener);
        if(this.locationListener != null)
            this.locationManager.removeUpdates(this.locationListener);
    }
    
    void onGpsStatus(int event, GpsStatus gpsstatus) {
        if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            int maxSatellites = gpsstatus.getMaxSatellites();
            Iterator<GpsSatellite> iterator = gpsstatus.getSatellites().iterator();
            int usedCount = 0;
            // The loop bound is checked against the number of satellites used in the fix
            while(iterator.hasNext() && usedCount <= maxSatellites) {
                GpsSatellite gpssatellite = iterator.next();
                if(gpssatellite.usedInFix())
                    usedCount++;
            }
            // Example: five satellites reported with three used in the fix gives usedCount 3, so
            // helper.i is set; two would leave it unchanged.
            if(usedCount >= 3)
                this.helper.i = SystemClock.elapsedRealtime();
        } else if(event != GpsStatus.GPS_EVENT_STARTED) {
            if(event == GpsStatus.GPS_EVENT_STOPPED)
                this.helper.b(false);
        }
    }
}
