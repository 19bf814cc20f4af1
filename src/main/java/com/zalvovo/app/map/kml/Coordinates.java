/*
 * Holds one point's latitude and longitude as text, given either directly or split from a
 * comma-separated KML coordinate tuple, and converts each value to an integer count of millionths
 * of a degree.
 */
package com.zalvovo.app.map.kml;

public class Coordinates
{

    private String latitude;

    private String longitude;

    private String[] coordinateArray;

    public Coordinates(String latitude, String longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }
    
    /**
     * Only the first two comma-separated fields are used; input without a comma puts the same text
     * in both fields.
     */
    public Coordinates(String in)
    {
        coordinateArray = in.split(",");
        // KML writes each coordinate tuple as longitude first, then latitude (an altitude may
        // follow), so index 0 is longitude.
        if (coordinateArray.length >= 2)
        {
            longitude = coordinateArray[0];
            latitude = coordinateArray[1];
        }
        else
        {
            longitude = coordinateArray[0];
            latitude = coordinateArray[0];
        }
    }
    
    /**
     * Scales the parsed degrees by one million and truncates, so "48.5" gives 48500000; text that
     * fails to parse is logged and yields null.
     */
    public Integer getE6Latitude()
    {
        Integer i = null;
        
        try 
        {
            i = (int) (Float.parseFloat(latitude) * 1E6);
        } 
        catch (NumberFormatException e) 
        {
            e.printStackTrace();
        }
        
        return i;
    }
    
    /**
     * The same conversion for longitude, e.g. "-3.25" gives -3250000.
     */
    public Integer getE6Longitude()
    {
        Integer i = null;
        
        try 
        {
            i = (int) (Float.parseFloat(longitude) * 1E6);
        } 
        catch (NumberFormatException e) 
        {
            e.printStackTrace();
        }
        
        return i;
    }
}
