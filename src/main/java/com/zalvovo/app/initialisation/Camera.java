/*
 * A Canvas fixed to the camera layout; the second element is ignored.
 */
package com.zalvovo.app.initialisation;

import com.zalvovo.app.persistance.model.XmlElement;

public class Camera extends Canvas {

	public Camera(XmlElement xmlElement, XmlElement toBeIgnored) {
		super(xmlElement);
		setLayout(Layout.LAYOUT_CAMERA);
	}
}
