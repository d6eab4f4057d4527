package at.trycatch.distance.callback;

import androidx.annotation.Nullable;

import at.trycatch.distance.model.UserLocation;

/**
 * Receives one looked-up location, which may be null.
 */
public interface LocationReadyListener {
    void onLocationReady(@Nullable UserLocation location);
}
