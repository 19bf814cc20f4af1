/*
 * Holds the idFrom and idTo attribute values of an XML element, leaving both null when the element
 * or its attribute list is missing.
 */
package com.zalvovo.app.map;

import com.zalvovo.app.persistance.model.XmlElement;

public class Routing {

    public String idFrom;
    public String idTo;

    public Routing(XmlElement xmlElement) {
        if (xmlElement != null && xmlElement.attributes != null) {
            idFrom = xmlElement.getAttribute("idFrom");
            idTo = xmlElement.getAttribute("idTo");
        }
    }
}
