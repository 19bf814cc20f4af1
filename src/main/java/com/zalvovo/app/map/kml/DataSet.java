package com.zalvovo.app.map.kml;

import com.zalvovo.app.persistance.model.elements.Placemark;

import java.util.ArrayList;
import java.util.List;

/**
 * The placemarks {@link KmlHandler} parses: the one being filled and those already complete.
 */
public class DataSet
{
    private final List<Placemark> placemarks = new ArrayList<Placemark>();

    private Placemark currentPlacemark;

    public Placemark getCurrentPlacemark()
    {
        return currentPlacemark;
    }

    public void setCurrentPlacemark(Placemark currentPlacemark)
    {
        this.currentPlacemark = currentPlacemark;
    }

    /**
     * Stores the current placemark and clears it, so later text does not change a stored one.
     */
    public void addCurrentPlacemark()
    {
        if (currentPlacemark != null)
        {
            placemarks.add(currentPlacemark);
            currentPlacemark = null;
        }
    }
}
