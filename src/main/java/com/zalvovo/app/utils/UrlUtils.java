package com.zalvovo.app.utils;

import android.text.TextUtils;

public class UrlUtils {

    /**
     * Add all key and names to URL
     *
     * @param URL        - url
     * @param keyValues  - Key and Values, each one like "a=1"
     * @return - The new URL with the list of parameters.
     */
    public static String addKeyValueParameter(String URL, String... keyValues) {
        // Check for Null or empty values
        if (TextUtils.isEmpty(URL)) {
            return "";
        }
        // Check for empty paramaters
        if (keyValues == null || keyValues.length == 0) {
            return URL;
        }

        // Each pair gets '?' if the builder has none yet, otherwise '&', so "/p" with "a=1" and
        // "b=2" gives "/p?a=1&b=2". Empty pairs are skipped and nothing is encoded.
        StringBuilder builder = new StringBuilder(URL);
        for (String keyValue : keyValues) {
            if (!TextUtils.isEmpty(keyValue)) {
                // If no param in URL, add ? char as first parameter
                builder.append(builder.indexOf("?") == -1 ? '?' : '&')
                        .append(keyValue);
            }
        }

        return builder.toString();
    }

    public static String addParameter(String URL, String paramName,
                                      String paramValue) {
        if (TextUtils.isEmpty(URL)) {
            return "";
        }
        if (TextUtils.isEmpty(paramName) || TextUtils.isEmpty(paramValue)) {
            return URL;
        }
        // Name and value are appended as given, without encoding; a '?' already in the URL selects
        // '&'.
        URL = URL
                + (URL.indexOf('?') != -1 ? '&' : '?') + paramName + '='
                + paramValue;
        return URL;

    }
}
