/*
 * Moves a Metadata entry into the archive subfolder by rewriting its file path and updating the
 * database. The action is offered only while the entry's root metadata is not already in that
 * subfolder.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

public class Archive extends AbstractMetadataAction {

	public Archive(XmlElement xml) {
		super(xml);
	}

	@Override
	public boolean execute(MasterFragment context, AbstractFrame frameChild) {
		// The base check guarantees a non-null fragment and a Metadata frame. That makes the cast
		// and the use of context.context below valid.
		boolean b = super.execute(context, frameChild);
		if (b) {
			Metadata mdc = (Metadata) frameChild;
			mdc.setMetadataValue(Metadata.Item.FILE_PATH, SystemInfo.getArchiveSubfolder());
			StaticMetadataDB.update(context.context, mdc);
		}
		return b;
	}

	@Override
	public boolean isValid(MasterFragment context, AbstractFrame frameChild) {
		if (frameChild != null) {
			Metadata mdc = frameChild.getRootMetadata();
			// Reads the root metadata's "path" entry. An entry already in the archive subfolder
			// hides the action.
			if (mdc != null && !SystemInfo.getArchiveSubfolder().equals(mdc.metadataMap.get("path"))) {
				return true;
			}
		}
		return false;
	}
}
