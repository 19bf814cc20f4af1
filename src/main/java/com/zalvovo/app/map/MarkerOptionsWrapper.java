package com.zalvovo.app.map;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Pairs a map marker's options with the id given to it in the configuration (null when it has
 * none).
 */
public class MarkerOptionsWrapper {

    private final String id;
    private final MarkerOptions marker;

    public MarkerOptionsWrapper(String id, MarkerOptions marker) {
        this.id = id;
        this.marker = marker;
    }

    public MarkerOptions getMarker() {
        return marker;
    }
}
