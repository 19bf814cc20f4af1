/*
 * Location copy that carries a validity window in milliseconds and a maximum distance. By default
 * it registers itself with MasterFragment as the current location when constructed. getLocation
 * returns the instance only while its fix time lies inside the window.
 */
package com.zalvovo.app.map;

import android.location.Location;

import com.zalvovo.app.fragments.MasterFragment;

public class CustomLocation extends Location {

    private long timeSpanForLocationToBeValid;
    private int maxDistance;

    public CustomLocation(Location location, long timeSpanForLocationToBeValid) {
        // Defaults maxDistance to 0 and registers as current location.
        this(location, timeSpanForLocationToBeValid, 0);
    }

    public CustomLocation(Location location, long timeSpanForLocationToBeValid, int maxDistance, boolean preventSetCurrentLocation) {
        super(location);

        this.timeSpanForLocationToBeValid = timeSpanForLocationToBeValid;
        this.maxDistance = maxDistance;

        if (!preventSetCurrentLocation) {
            MasterFragment.setMyCurrentLocation(this);
        }
    }

    public CustomLocation(Location location, long timeSpanForLocationToBeValid, int maxDistance) {
        this(location, timeSpanForLocationToBeValid, maxDistance, false);
    }

    public CustomLocation getLocation() {
        return !isValid() ? null : this;
    }

    public boolean isValid() {
        // Valid while the fix time is later than now minus the window; with a 60000 ms window, a
        // fix from 30 s ago is valid and one from 90 s ago is not.
        return System.currentTimeMillis() - timeSpanForLocationToBeValid < getTime();
    }

    public int getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(int maxDistance) {
        this.maxDistance = maxDistance;
    }
}
