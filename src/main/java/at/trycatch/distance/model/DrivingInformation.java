/*
 * Room entity for one distance-matrix answer per place and transport mode. locationId and mode
 * form the key, so each place has at most one row per mode.
 */
package at.trycatch.distance.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;

@Entity(primaryKeys = {"locationId", "mode"})
public class DrivingInformation {

    private int locationId;
    @NonNull
    private String mode;
    // Metres and seconds, as the distance-matrix service counts them.
    private int distance;
    private int duration;
    private String status;

    // Any status other than exactly "OK" counts as failed, including null, and the comparison is
    // case-sensitive.
    public boolean hasFailed() {
        return !"OK".equals(status);
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    @NonNull
    public String getMode() {
        return mode;
    }

    public void setMode(@NonNull String mode) {
        this.mode = mode;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
