/*
 * Reads the url and format attributes of a route XML element into public fields; unknown
 * attributes are ignored, the last duplicate wins, and both stay null without an element or
 * attribute list.
 */
package com.zalvovo.app.map;

import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;

public class Route {

    public String url;
    public String format;

    public Route(XmlElement xmlElement) {
        if (xmlElement != null && xmlElement.attributes != null) {
            for (XmlAttribute attribute : xmlElement.attributes) {
                if ("url".equals(attribute.id)) {
                    url = attribute.value;
                }
                else if ("format".equals(attribute.id)) {
                    format = attribute.value;
                }
            }
        }
    }
}
