package at.trycatch.distance.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

/**
 * What FetchDrivingTimeIntentService keeps between requests: for each transport mode the origin
 * of the last parsed response, and the status of the last request.
 */
public class DrivingStatus {

    private final SharedPreferences preferences;

    public DrivingStatus(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Without a stored response this is the North Pole, so that any place counts as moved away.
     */
    public Location getLastDrivingOffset(String mode) {
        Location location = new Location("none");
        location.setLatitude(preferences.getFloat("driving_offset_latitude_" + mode, 90));
        location.setLongitude(preferences.getFloat("driving_offset_longitude_" + mode, 0));
        return location;
    }

    public void setLastDrivingOffset(Location location, String mode) {
        preferences.edit()
                .putFloat("driving_offset_latitude_" + mode, (float) location.getLatitude())
                .putFloat("driving_offset_longitude_" + mode, (float) location.getLongitude())
                .apply();
    }

    public void setLastDrivingStatus(String status) {
        preferences.edit().putString("driving_status", status).apply();
    }
}
