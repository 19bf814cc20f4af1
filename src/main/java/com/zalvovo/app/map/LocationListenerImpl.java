package com.zalvovo.app.map;

import android.location.LocationListener;
import android.os.Bundle;

/**
 * Adapter for {@link LocationListener}: subclasses implement onLocationChanged only, the provider
 * and status callbacks do nothing.
 */
public abstract class LocationListenerImpl implements LocationListener {

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
