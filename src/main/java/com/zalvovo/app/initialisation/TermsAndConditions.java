/*
 * Reads terms-and-conditions settings, reusing the element's own Background parsing through the
 * superclass and adding a separate background child, a font and a title flag.
 */
package com.zalvovo.app.initialisation;

import com.zalvovo.app.persistance.model.XmlElement;

public class TermsAndConditions extends Background {

	public Background background;
	protected Font font;
	/**
	 * Stays null when the attribute is absent, so callers can tell "not set" apart from false.
	 */
	protected Boolean showTitle;

	public TermsAndConditions(XmlElement termsAndConditionsElement) {
		super(termsAndConditionsElement);

		if (termsAndConditionsElement.attributes != null) {
			// Both the hyphenated and the camelCase attribute name are accepted.
			String attributeValue = termsAndConditionsElement.getAttribute("show-title", "showTitle");
			if (attributeValue != null) {
				showTitle = Boolean.parseBoolean(attributeValue);
			}
		}

		if (termsAndConditionsElement.children != null) {
			for (XmlElement child : termsAndConditionsElement.children) {
				// This child background is separate from the background this object inherits from
				// the element itself.
				if ("background".equals(child.name)) {
					background = new Background(child);
				} else if ("font".equals(child.name)) {
					font = new Font(child);
				}
			}
		}
	}

	public Font getFont() {
		return font;
	}

	public Boolean isShowTitle() {
		return showTitle;
	}
}
