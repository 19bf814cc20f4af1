/*
 * Generic action built from the shared XML attributes. Its execute does nothing and always reports
 * success.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

public class CustomAction extends AbstractAction {

	public CustomAction(XmlElement xml) {
		super(xml);
	}

	@Override
	public boolean execute(MasterFragment mf, AbstractFrame frameChild) {
		return true;
	}

}
