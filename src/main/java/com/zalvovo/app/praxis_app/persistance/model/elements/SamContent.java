/*
 * Forwards the XML element and any existing metadata to the base SamContent without adding
 * behaviour.
 */
package com.zalvovo.app.praxis_app.persistance.model.elements;

import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;

public class SamContent extends com.zalvovo.app.persistance.model.elements.SamContent {
    public SamContent(XmlElement el, Metadata existingMetadata) {
        super(el, existingMetadata);
    }
}
