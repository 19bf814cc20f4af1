/*
 * A Canvas fixed to the barcode layout; the second element is ignored.
 */
package com.zalvovo.app.initialisation;

import com.zalvovo.app.persistance.model.XmlElement;

public class Barcode extends Canvas {

	public Barcode(XmlElement xmlElement, XmlElement toBeIgnored) {
		super(xmlElement);
		setLayout(Layout.LAYOUT_BARCODE_ZXING);
	}
}
