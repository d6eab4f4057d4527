package at.trycatch.distance.callback;

import at.trycatch.distance.model.UserLocation;

/**
 * Row taps from LocationAdapter, for a location or for the origin header.
 */
public interface UserLocationListener {
    void onLocationClicked(UserLocation userLocation);
    void onOriginClicked();
}
