/*
 * Base for actions that work on a Metadata element. Subclasses call this execute first and go on
 * only when it returns true, which means the fragment is non-null and the frame is a Metadata.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

public abstract class AbstractMetadataAction extends AbstractAction {

	@Override
	public boolean execute(MasterFragment context, AbstractFrame frameChild) {
		return context != null && frameChild instanceof Metadata;
	}

	public AbstractMetadataAction(XmlElement xe) {
		super(xe);
	}
}
