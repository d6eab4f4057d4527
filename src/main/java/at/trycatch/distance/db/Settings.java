/*
 * Keeps a single object over the app's default SharedPreferences and gives typed access to the
 * origin, transport mode, distance unit, a timed driving-time unlock, the last known location,
 * premium status, the purchase token and the distance-matrix URL. Setters use apply(), which
 * updates memory at once and writes to disk in the background. Driving time counts as enabled when
 * premium is set or when the stored unlock time is less than 12 hours old.
 */
package at.trycatch.distance.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

public class Settings {

    // if driving time is enabled, it will be active for 12 hours
    private static final long DRIVING_TIME_ADVERTISEMENT_TIMEFRAME = 12 * 60 * 60 * 1000;

    private static final String KEY_LAST_LATITUDE = "last_known_latitude";
    private static final String KEY_LAST_LONGITUDE = "last_known_longitude";

    private static Settings mSettings;
    private SharedPreferences preferences;

    /**
     * Created lazily on the first call; the context passed in later calls is ignored.
     */
    public static Settings getInstance(Context context){
        if (mSettings == null){
            mSettings = new Settings(context);
        }
        return mSettings;
    }

    private Settings(Context context){
        // The "unit" and "transport_mode" keys read below are the same keys SettingsFragment looks
        // up on its preference screen.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getOrigin(){
        return preferences.getInt("origin", 0);
    }

    public void setOrigin(int origin){
        preferences.edit().putInt("origin", origin).apply();
    }

    public String getTransportMode() {
        return preferences.getString("transport_mode", "driving");
    }

    public boolean useKilometers(){
        // Only the exact string "km" means kilometres. A missing value defaults to "km", and any
        // other stored value returns false.
        return preferences.getString("unit", "km").equals("km");
    }

    public boolean isDrivingTimeEnabled(){
        return isPremium() || isDrivingTimeTemporarilyEnabled();
    }

    public boolean isDrivingTimeTemporarilyEnabled(){
        // For example, an unlock at time T stays active until the current time passes T +
        // 43,200,000. A stored 0 means never unlocked or disabled, which makes the expiry 12 hours
        // after the epoch, so the result is false.
        return preferences.getLong("driving_unlocked", 0) + DRIVING_TIME_ADVERTISEMENT_TIMEFRAME >= System.currentTimeMillis();
    }

    public long getDrivingTimeExpiry() {
        return preferences.getLong("driving_unlocked", 0) + DRIVING_TIME_ADVERTISEMENT_TIMEFRAME;
    }

    public void setDrivingTimeTemporarilyEnabled(boolean enabled){
        // Disabling stores 0, which makes both the expiry check above and getDrivingTimeExpiry
        // fall far in the past.
        preferences.edit().putLong("driving_unlocked", enabled ? System.currentTimeMillis() : 0).apply();
    }

    public float getLastKnownLatitude(){
        return preferences.getFloat(KEY_LAST_LATITUDE, 0);
    }

    public float getLastKnownLongitude(){
        return preferences.getFloat(KEY_LAST_LONGITUDE, 0);
    }

    /**
     * Coordinates are narrowed from double to float before storing, and the getters above return 0
     * until this has been called.
     */
    public void setLastKnownLocation(Location location) {
        preferences.edit()
                .putFloat(KEY_LAST_LATITUDE, (float) location.getLatitude())
                .putFloat(KEY_LAST_LONGITUDE, (float) location.getLongitude())
                .apply();
    }

    public void setPremium(boolean premium) {
        preferences.edit().putBoolean("premium_status", premium).apply();
    }

    public boolean isPremium() {
        return preferences.getBoolean("premium_status", false);
    }

    public void setPurchaseToken(String purchaseToken){
        preferences.edit().putString("purchase_token", purchaseToken).apply();
    }

    /**
     * The distance-matrix web service that driving times are asked of.
     */
    public String getDistanceMatrixUrl(){
        return preferences.getString("distance_matrix_url", "https://maps.googleapis.com/maps/api/distancematrix/json");
    }

    public void setDistanceMatrixUrl(String url){
        preferences.edit().putString("distance_matrix_url", url).apply();
    }

    public String getPurchaseToken(){
        // Returns null when no token has been stored.
        return preferences.getString("purchase_token", null);
    }
}
