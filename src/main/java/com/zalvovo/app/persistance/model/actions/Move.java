/*
 * Moves the file of a metadata item into the directory given by the 'path' attribute by renaming
 * it on disk. It then stores the new path in the item and updates the item in the metadata
 * database. The action is offered only when the root metadata's file path differs from the target
 * path.
 */
package com.zalvovo.app.persistance.model.actions;

import android.util.Log;

import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Moves the file of a metadata item to a different directory.
 */

public class Move extends AbstractMetadataAction {
	/** directory to move the file to */
	public String path;

	/**
	 * Constructor.
	 */
	public Move(XmlElement pXml) {
		super(pXml);

		if (pXml.attributes != null) {
			for (XmlAttribute lAttr : pXml.attributes) {
				if ("path".equals(lAttr.id)) {
					this.path = lAttr.value;
				}
			}
		}
	}

	@Override
	public boolean execute(MasterFragment pFragment, AbstractFrame pFrameChild) {
		boolean lStatus = false;

		// The superclass check must pass first; after that the frame child is treated as a
		// Metadata item.
		if (super.execute(pFragment, pFrameChild)) {
			try {
				File sourcePath = FileUtils.createFile(((Metadata) pFrameChild).getMetadataValue(Metadata.Item.FILE_PATH));
				// The target is the path, a separator and the item's file name, e.g. path /a/b and
				// filename x.pdf give /a/b/x.pdf.
				String destination = this.path + File.separator + ((Metadata) pFrameChild).filename;
				File destinationPath = FileUtils.createFile(destination);
				// An item already at the target counts as success, and nothing is renamed.
				if(sourcePath.getAbsolutePath().equals(destinationPath.getAbsolutePath())) {
					return true;
				}
				// Metadata and database are updated only after renameTo succeeds. A failed rename
				// or an IOException returns false.
				if (sourcePath.renameTo(destinationPath)) {
					((Metadata)pFrameChild).setMetadataValue(Metadata.Item.FILE_PATH, destination);
					StaticMetadataDB.update(pFragment.context, (Metadata) pFrameChild);
					return true;
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		return lStatus;
	}

	@Override
	public boolean isValid(MasterFragment pFragment, AbstractFrame pFrameChild) {
		if (pFrameChild != null) {
			Metadata metadata = pFrameChild.getRootMetadata();
			// Compares the target directory string with the full file path value stored in the
			// root metadata.
			if(metadata != null && !this.path.equals(metadata.getMetadataValue(Metadata.Item.FILE_PATH))) {
				return true;
			}
		}

		return false;
	}
}
