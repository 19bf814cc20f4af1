package com.zalvovo.app.utils;

public class ArrayUtils
{
    private ArrayUtils()
    {
        //Not used
    }


    /**
     * Index of current in values, or 0 when it is not there.
     */
    public static int getCurrent(String[] values, String current)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].equals(current))
                return i;
        }
        return 0;
    }


    /**
     * Index of the value after current, wrapping from the last to the first.
     */
    public static int getNext(String[] values, String current)
    {
        return (getCurrent(values, current) + 1) % values.length;
    }
}
