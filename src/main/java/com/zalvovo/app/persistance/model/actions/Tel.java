/*
 * Holds a phone number taken from the "phone" attribute of its XML element; execute performs no
 * step and returns false.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

public class Tel extends AbstractAction {
	public String phone;

	public Tel(XmlElement xmlElement) {
		super(xmlElement);

		if (xmlElement.attributes != null) {
			// If several attributes carry the id "phone", the last one wins; with none, phone
			// stays null.
			for (XmlAttribute attribute : xmlElement.attributes) {
				if ("phone".equals(attribute.id)) {
					phone = attribute.value;
				}
			}
		}
	}

	@Override
	public boolean execute(MasterFragment fragment, AbstractFrame child) {
		boolean executed = false;
		return executed;
	}
}
