/*
 * Lifecycle observer that delivers device location fixes to a listener while its owner is resumed.
 * On start it only reports a missing fine-location permission. On resume it subscribes either to
 * the fused provider client or to a named LocationManager provider, and on pause it removes both
 * subscriptions. Each non-null fix is first saved in Settings as the last known location and then
 * passed to the LocationListener. The annotated methods run only after an instance is added as an
 * observer to a lifecycle.
 */
package at.trycatch.distance.component;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import at.trycatch.distance.db.Settings;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationUpdateProvider implements LifecycleObserver {

    private final LocationPermissionMissingCallback mMissingCallback;
    private final LocationListener mLocationListener;

    private final LocationCallback mLocationCallback;
    private FusedLocationProviderClient mLocationClient;
    private LocationManager mLocationManager;

    private final Context mContext;
    private final Settings mSettings;
    private final MockLocationListener mMockLocationListener;

    public LocationUpdateProvider(Context context, LocationListener listener,
                                  LocationPermissionMissingCallback missingCallback) {
        mMissingCallback = missingCallback;
        mLocationListener = listener;
        mContext = context;
        mSettings = Settings.getInstance(mContext);
        mLocationCallback = new DistanceLocationCallback();

        mLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mMockLocationListener = new MockLocationListener();
    }

    /**
     * Start only notifies about the permission; the actual subscription waits until resume.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void notifyPermissionMissing() {
        if (!hasLocationPermission() && mMissingCallback != null) {
            mMissingCallback.onLocationPermissionMissing();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        // Without permission this returns silently, since the user was already notified at start.
        if (!hasLocationPermission()) {
            return;
        }
        // With useMockLocation returning false, the fused client branch is the one taken.
        if (useMockLocation()) {
            // Asks the named provider for updates at least 2000 ms and 10 m apart.
            mLocationManager.requestLocationUpdates("Wayfarer", 2000, 10, mMockLocationListener);
        } else {
            // A null Looper makes the fused client deliver callbacks on the calling thread's
            // looper, which is the main thread for lifecycle events.
            mLocationClient.requestLocationUpdates(getLocationRequest(), mLocationCallback, null /* Looper */);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void stopLocationUpdates() {
        // Both registrations are removed because either source may have been the one subscribed at
        // resume.
        if (hasLocationPermission()) {
            mLocationClient.removeLocationUpdates(mLocationCallback);
            mLocationManager.removeUpdates(mMockLocationListener);
        }

    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests high-accuracy fixes about every 10 s, and accepts them as often as every 5 s when
     * other apps request faster.
     */
    private LocationRequest getLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return locationRequest;
    }

    private boolean useMockLocation() {
        return false;
    }

    class DistanceLocationCallback extends LocationCallback {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // The fix is saved before the listener runs, so a listener reading Settings already
            // sees the new location.
            if (locationResult.getLastLocation() != null) {
                mSettings.setLastKnownLocation(locationResult.getLastLocation());
                mLocationListener.onNewLocation(locationResult.getLastLocation());
            }
        }
    }

    class MockLocationListener implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Mirrors the fused callback: null fixes are ignored, and Settings is updated before
            // the listener is told.
            if (location != null) {
                mSettings.setLastKnownLocation(location);
                mLocationListener.onNewLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }

    /**
     * Implemented by the owner to react, for example by asking the user, when fine-location
     * permission is absent at start.
     */
    public interface LocationPermissionMissingCallback {
        void onLocationPermissionMissing();
    }

    public interface LocationListener {
        void onNewLocation(@NonNull Location location);
    }

}
