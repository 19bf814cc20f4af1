/*
 * Builds a canvas that uses the sync layout and adds three boolean flags read from a separate
 * results element. Each flag stays false unless its attribute is present.
 */
package com.zalvovo.app.initialisation;

import com.zalvovo.app.persistance.model.XmlElement;

public class Sync extends Canvas {

	public boolean showLogo;
	public boolean syncSam;
	public boolean syncContacts;

	public Sync(XmlElement canvas, XmlElement results) {
		super(canvas);
		// This runs after the Canvas constructor, so it overrides any layout the canvas element
		// set.
		setLayout(Layout.LAYOUT_SYNC);

		if (results.attributes != null) {
			// Both a camelCase and a hyphenated attribute name are accepted. parseBoolean gives
			// true only for "true" in any case, so "yes" or "1" give false.
			String attributeValue = results.getAttribute("showLogo", "show-logo");
			if (attributeValue != null) {
				showLogo = Boolean.parseBoolean(attributeValue);
			}

			attributeValue = results.getAttribute("syncSam", "sync-sam");
			if (attributeValue != null) {
				syncSam = Boolean.parseBoolean(attributeValue);
			}

			attributeValue = results.getAttribute("syncContacts", "sync-contacts");
			if (attributeValue != null) {
				syncContacts = Boolean.parseBoolean(attributeValue);
			}
		}
	}

}
