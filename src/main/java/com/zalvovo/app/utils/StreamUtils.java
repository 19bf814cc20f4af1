package com.zalvovo.app.utils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class StreamUtils
{
    private StreamUtils()
    {
        //Not used
    }


    /**
     * The UTF-8 bytes of the text; null for null text.
     */
    public static InputStream convertStringToStream(String text)
    {
        try
        {
            return text == null ? null : new ByteArrayInputStream(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e)
        {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }


    /**
     * Reads the whole file as UTF-8 text.
     */
    public static String getStringFromFile(String path) throws IOException
    {
        InputStream in = new FileInputStream(path);
        try
        {
            return new String(StringUtils.readInputStream(in), "UTF-8");
        } finally
        {
            in.close();
        }
    }
}
