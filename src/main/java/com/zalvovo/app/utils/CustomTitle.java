/*
 * Holds the settings for a custom title: two flags saying whether an image is shown on the left or
 * in the center, and four texts for the top, bottom, left and center positions. Values are set
 * only in the constructor and read through getters, with no setters, so an instance is fixed once
 * built.
 */
package com.zalvovo.app.utils;

public class CustomTitle {

    private String customTitleTextLeft;
    private String customTitleTextCenter;
    private String customTitleTextTop;
    private String customTitleTextBottom;
    private boolean customTitleImageCenter;
    private boolean customTitleImageLeft;


    /**
     * The argument order is image flags first (left, then center), then texts as top, bottom,
     * left, center; any text may be null and is returned as given.
     */
    public CustomTitle(final boolean customTitleImageLeft, final boolean customTitleImageCenter, final String customTitleTextTop, final String customTitleTextBottom, final String customTitleTextLeft, final String customTitleTextCenter) {
        this.customTitleImageLeft = customTitleImageLeft;
        this.customTitleImageCenter = customTitleImageCenter;
        this.customTitleTextTop = customTitleTextTop;
        this.customTitleTextBottom = customTitleTextBottom;
        this.customTitleTextLeft = customTitleTextLeft;
        this.customTitleTextCenter = customTitleTextCenter;
    }


    public boolean getCustomTitleImageLeft()
    {
        return customTitleImageLeft;
    }


    public boolean getCustomTitleImageCenter()
    {
        return customTitleImageCenter;
    }


    public String getCustomTitleTextTop()
    {
        return customTitleTextTop;
    }


    public String getCustomTitleTextBottom()
    {
        return customTitleTextBottom;
    }


    public String getCustomTitleTextLeft()
    {
        return customTitleTextLeft;
    }


    public String getCustomTitleTextCenter()
    {
        return customTitleTextCenter;
    }

}
