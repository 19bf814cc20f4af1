/*
 * Holds a sync outcome as either a list of nested results or a single object, plus string
 * properties added through chainable add calls.
 */
package com.zalvovo.app.sync;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class Result {

    public ArrayList<Result> results;
    public Map<String, String> properties;
    public Object result;
    public WebView webView;

    public Result(ArrayList<Result> results) {
        this.results = results;
    }

    public Result(Object object) {
        result = object;
    }

    /**
     * Null values are skipped, so properties stays null until the first non-null value arrives; a
     * null tag makes Hashtable throw.
     */
    public Result add(String tag, String value) {
        if (value!=null) {
            if (properties==null) {
                properties = new Hashtable<String, String>();
            }
            properties.put(tag, value);
        }
        return this;
    }

    public Result add(Map<String, String> values) {
        if (values!=null) {
            if (properties==null) {
                properties = new Hashtable<String, String>();
            }
            properties.putAll(values);
        }
        return this;
    }

}
