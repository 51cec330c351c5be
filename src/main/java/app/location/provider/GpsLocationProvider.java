/*
 * Drives the platform GPS for the service. initLocation fetches the LocationManager, and start
 * checks the fine-location permission and subscribes this object to GPS updates. Each update is
 * converted by GpsConverter, recorded as the last fix with its arrival time and handed to the
 * listener. start, stop and onDestroy all use locationManager, so initLocation has to have run
 * first.
 */
package app.location.provider;

import app.location.convert.GpsConverter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class GpsLocationProvider extends BaseLocationProvider implements LocationProviderApi, LocationListener {

    public LocationManager locationManager;

    public GpsLocationProvider(Context context) {
        super(context);
        super.locationConverter = new GpsConverter();
        // 20 seconds in milliseconds. The tests expect isTimeout to be true 21 seconds after start
        // without a fix, or 21 seconds after the last fix.
        super.timeout = 20 * 1000;
    }

    @Override
    public void initLocation() {
        this.locationManager = (LocationManager) super.context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean start() {
        //检查权限
        if (ActivityCompat.checkSelfPermission(super.context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(super.tag, "ACCESS_FINE_LOCATION permission not granted error");

            if (super.listener != null) {
                super.listener.onLocationError("开启GPS定位失败：未授予相关权限");
            }

            // super.start() is skipped on this path, so the provider is not marked started.
            return false;
        }
        // Asks for GPS updates at most every 5000 ms with no minimum distance. Callbacks come on
        // the calling thread's looper.
        this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this);

        super.start();
        return true;
    }

    @Override
    public void stop() {
        this.locationManager.removeUpdates(this);
        super.stop();
    }

    @Override
    public void onDestroy() {
        this.locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Without a listener the fix is dropped entirely, and lastLocation and lastUpdateTime stay
        // unchanged.
        if (super.listener != null) {
            super.lastUpdateTime = System.currentTimeMillis();
            super.lastLocation = super.locationConverter.convert(loc);
            super.listener.onLocationChanged(super.lastLocation);
        }
    }
}
