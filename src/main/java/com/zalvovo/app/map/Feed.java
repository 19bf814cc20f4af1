/*
 * Copies the url and format attributes of an XML element into public fields; other attributes are
 * ignored, a later duplicate overwrites an earlier one, and a missing element or attribute list
 * leaves both null.
 */
package com.zalvovo.app.map;

import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;

public class Feed {

    public String url;
    public String format;

    public Feed(XmlElement xmlElement) {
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
