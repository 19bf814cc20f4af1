/*
 * Builds a marker description from an XML element's attributes: id, position, anchor, title,
 * snippet and icon. Position and anchor are parsed through MapUtils. Unrecognised attributes are
 * skipped, and isDraggable keeps its false default here.
 */
package com.zalvovo.app.map;

import com.google.android.gms.maps.model.LatLng;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.utils.MapUtils;

public class Marker {

    public int       id;
    public LatLng    position;
    public String    title, snippet, icon;
    /**
     * -1 marks an anchor that was absent or could not be parsed.
     */
    public float     anchorU = -1, anchorV = -1;
    public boolean   isDraggable = false;

    public Marker(XmlElement xmlElement) {
        if (xmlElement != null && xmlElement.attributes != null) {
            for (XmlAttribute attribute : xmlElement.attributes) {
                if ("id".equals(attribute.id)) {
                    // Integer.parseInt throws NumberFormatException on a non-numeric id, which
                    // aborts the whole constructor.
                    id = Integer.parseInt(attribute.value);
                }
                else if ("position".equals(attribute.id)) {
                    position = MapUtils.getLatLng(attribute.value);
                }
                else if ("anchor".equals(attribute.id)) {
                    float[] anchor = MapUtils.getAnchor(attribute.value);
                    // A null result keeps the -1 defaults; otherwise the first element becomes U
                    // and the second V.
                    if (anchor != null) {
                        anchorU = anchor[0];
                        anchorV = anchor[1];
                    }
                }
                else if ("title".equals(attribute.id)) {
                    title = attribute.value;
                }
                else if ("snippet".equals(attribute.id)) {
                    snippet = attribute.value;
                }
                else if ("icon".equals(attribute.id)) {
                    icon = attribute.value;
                }
            }
        }
    }
}
