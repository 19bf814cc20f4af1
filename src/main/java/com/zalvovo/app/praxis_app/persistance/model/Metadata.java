/*
 * Serializes the inherited metadataMap into a JSON object of custom values. It keeps only the
 * messages item, sbd:unread, path and any key starting with cstm:, and never cm:content. For
 * example, {path=/a, cstm:x=1, cm:title=t} yields {"path":"/a","cstm:x":"1"}. The constructors
 * only forward to the base Metadata.
 */
package com.zalvovo.app.praxis_app.persistance.model;

import com.zalvovo.app.utils.filelog.CustomLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Metadata extends com.zalvovo.app.persistance.model.Metadata {

    public Metadata() {

    }

    public Metadata(String nodeId) {
        super(nodeId);
    }

    public Metadata(JSONObject json) {
        super(json);
    }

    public Metadata(Metadata that) {
        super(that);
    }

    @Override
    public JSONObject toJsonCustomValues() {
        JSONObject json = new JSONObject();

        // Each entry is logged before it is filtered. A JSONException from one put is logged, and
        // the loop carries on with the remaining keys.
        for (String key : metadataMap.keySet()) {
            String value = metadataMap.get(key);

            CustomLog.i("MetaData.toJsonCustomValues()", key + "=" + value);

            try {
                if (!"cm:content".equals(key)) {
                    if (com.zalvovo.app.persistance.model.Metadata.Item.MESSAGES.getName().equals(key)) {
                        json.put(Item.MESSAGES.getName(), value);
                    } else if ("sbd:unread".equals(key)) {
                        json.put(key, value);
                    } else if ("path".equals(key)) {
                        json.put(key, value);
                    } else if (key.startsWith("cstm:")) {
                        json.put(key, value);
                    }
                }
            } catch (JSONException e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
        }

        return json;
    }

}
