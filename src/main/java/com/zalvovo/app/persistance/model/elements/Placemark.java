package com.zalvovo.app.persistance.model.elements;

/**
 * A KML placemark as read by {@link com.zalvovo.app.map.kml.KmlHandler}; all values are kept as
 * the text found in the document.
 */
public class Placemark {

    private String title;
    private String description;
    private String address;
    private String coordinates;
    private String distance;
    private String unit;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
