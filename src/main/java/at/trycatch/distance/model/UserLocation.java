/*
 * Room entity for a saved place or origin with a generated id. The ignored fields carry
 * display-only results: the air distance, and the driving distance, time and mode joined in from
 * DrivingInformation.
 */
package at.trycatch.distance.model;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity
public class UserLocation {

    /**
     * Left at 0 on a new object, so Room assigns the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private double latitude;
    private double longitude;
    private String title;
    private String address;
    /**
     * True marks a stored origin rather than a place; the LocationDao queries filter on it.
     */
    private boolean origin;

    // Not stored: filled in by the screen that shows the location.
    @Ignore
    private double distance = -1;
    /**
     * Driving distance and time stay 0 and the mode null until a matching DrivingInformation row
     * is joined in.
     */
    @Ignore
    private int drivingDistance;
    @Ignore
    private int drivingTime;
    @Ignore
    private String drivingMode;

    public UserLocation() {
    }

    /**
     * For entries not yet stored: the id stays 0 and origin false.
     */
    @Ignore
    public UserLocation(double latitude, double longitude, String title, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
        this.address = address;
    }

    /**
     * Copies the stored columns only, id and origin flag included; the ignored display fields keep
     * their own values.
     */
    public void copyFrom(UserLocation location) {
        id = location.id;
        latitude = location.latitude;
        longitude = location.longitude;
        title = location.title;
        address = location.address;
        origin = location.origin;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isOrigin() {
        return origin;
    }

    public void setOrigin(boolean origin) {
        this.origin = origin;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getDrivingDistance() {
        return drivingDistance;
    }

    public void setDrivingDistance(int drivingDistance) {
        this.drivingDistance = drivingDistance;
    }

    public int getDrivingTime() {
        return drivingTime;
    }

    public void setDrivingTime(int drivingTime) {
        this.drivingTime = drivingTime;
    }

    public String getDrivingMode() {
        return drivingMode;
    }

    public void setDrivingMode(String drivingMode) {
        this.drivingMode = drivingMode;
    }
}
