/*
 * Refreshes the given fragment. Both execution and validity depend only on the fragment being
 * non-null.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

/**
 * Refreshes the current fragment.
 */

public class Refresh extends AbstractMetadataAction {

	public Refresh(XmlElement pXml) {
		super(pXml);
	}

	@Override
	public boolean execute(MasterFragment pFragment, AbstractFrame pFrameChild) {
		boolean lStatus = false;

		if (pFragment != null) {
			pFragment.refresh();
			lStatus = true;
		}

		return lStatus;
	}

	@Override
	public boolean isValid(MasterFragment pFragment, AbstractFrame pFrameChild) {
		return pFragment != null;
	}
}
