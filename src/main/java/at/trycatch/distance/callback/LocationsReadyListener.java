package at.trycatch.distance.callback;

import at.trycatch.distance.model.UserLocation;

import java.util.List;

/**
 * Receives a list of locations once it is available.
 */
public interface LocationsReadyListener {
    void onLocationsReady(List<UserLocation> locations);
}
