package com.zalvovo.app.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JSONUtils
{
    private JSONUtils()
    {
        //Not used
    }


    /**
     * True when the text is wrapped in braces or brackets, i.e. may be a JSON object or array.
     * It is not parsed.
     */
    public static boolean mayBeJSON(String value)
    {
        return value != null && (mayBeJSONArray(value) || value.trim().startsWith("{") && value.trim().endsWith("}"));
    }


    public static boolean mayBeJSONArray(String value)
    {
        return value != null && value.trim().startsWith("[") && value.trim().endsWith("]");
    }


    /**
     * Parses the object from the first '{' to the last '}' of the text, e.g. the query
     * "json={...}".
     */
    public static JSONObject extractJson(String text) throws JSONException
    {
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start < 0 || end < start)
            throw new JSONException("No JSON object in: " + text);
        return new JSONObject(text.substring(start, end + 1));
    }


    /**
     * Removes the key id at every depth of the object.
     */
    public static void remove(String id, JSONObject json)
    {
        json.remove(id);
        List<String> keys = new ArrayList<String>();
        for (Iterator<?> it = json.keys(); it.hasNext(); )
            keys.add((String) it.next());
        for (String key : keys)
        {
            JSONObject child = json.optJSONObject(key);
            if (child != null)
                remove(id, child);
        }
    }
}
