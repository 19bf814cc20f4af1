/*
 * Map overlay item that carries an optional Placemark alongside its point, title and snippet;
 * setPlacemark returns the item so it can be chained after construction.
 */
package com.zalvovo.app.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.zalvovo.app.persistance.model.elements.Placemark;

public class CustomOverlayItem extends OverlayItem {

    private Placemark placemark;

    public CustomOverlayItem(GeoPoint point, String title, String snippet) {
        super(point, title, snippet);
    }

    public CustomOverlayItem setPlacemark(Placemark placemark) {
        this.placemark = placemark;
        return this;
    }

    public Placemark getPlacemark() {
        return placemark;
    }
}
