package com.zalvovo.app.utils;

import com.zalvovo.app.utils.filelog.CustomLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the server sends them (cm:created, cm:modified, delta and link "modified"): ISO-8601
 * with offset, e.g. "2014-03-17T10:36:46.123+01:00", "2014-03-17T09:36:46Z".
 */
public class DateUtils
{
    private final static String TAG = DateUtils.class.getSimpleName();

    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String[] PARSE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ" };


    private DateUtils()
    {
        //Not used
    }


    /**
     * Returns null for null or text in another format.
     */
    public static Date parse(String date)
    {
        if (date != null)
        {
            // SimpleDateFormat's Z takes "+0100": "Z" and "+01:00" are rewritten to that form.
            String iso = date.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            for (String format : PARSE_FORMATS)
            {
                try
                {
                    return new SimpleDateFormat(format, Locale.US).parse(iso);
                } catch (ParseException e)
                {
                    // try the next format
                }
            }
            CustomLog.e(TAG, "Unparseable date: " + date);
        }
        return null;
    }


    /**
     * Formats in UTC, e.g. "2014-03-17T09:36:46.123Z", which parse reads back.
     */
    public static String format(Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
