/*
 * Older variant of the location screen that extends MapCanvas. It reads the data, search, table
 * and position attributes from the menu element and exposes them through getters.
 */
package com.zalvovo.app.initialisation;

import com.google.android.gms.maps.model.LatLng;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.utils.MapUtils;

public class LocationCanvas extends MapCanvas {
    private String data;
    private boolean search = false;
    private boolean table = false;
    private LatLng position;


    public LocationCanvas(XmlElement element, XmlElement menuElement) {
        super(element, menuElement);

        // Replaces the single-map layout that the MapCanvas constructor set, whatever the table
        // attribute says.
        setLayout(Layout.LAYOUT_MAPLIST);

        if (menuElement != null) {
            data = menuElement.getAttribute("data");

            String val = menuElement.getAttribute("search");
            if (val != null) {
                search = Boolean.parseBoolean(val);
            }

            val = menuElement.getAttribute("table");
            if (val != null) {
                // The table attribute is only recorded here; unlike in Location, it does not
                // change the layout.
                table = Boolean.parseBoolean(val);
            }

            val = menuElement.getAttribute("position");
            if (val != null) {
                // MapUtils.getLatLng turns the attribute text into coordinates.
                position = MapUtils.getLatLng(val);
            }
        }

    }

    public String getData() {
        return data;
    }

    public boolean hasSearch() {
        return search;
    }

    public boolean hasTable() {
        return table;
    }

    public LatLng getPosition() {
        return position;
    }
}
