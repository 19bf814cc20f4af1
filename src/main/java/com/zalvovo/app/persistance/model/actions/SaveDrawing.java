/*
 * Captures the view of a DrawingFragment as a JPEG, Base64-encodes it and stores the text under
 * the 'signature' key of the frame's root metadata. When the frame is a Draw, it also makes sure a
 * file with its name exists in the image root directory. The class keeps its own id, title and
 * parent fields and overrides their accessors to use them.
 */
package com.zalvovo.app.persistance.model.actions;

import android.graphics.Bitmap;
import android.util.Base64;

import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.fragments.DrawingFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.initialisation.Draw;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Saves the drawing of the DrawingFragment.
 *  
 */
public class SaveDrawing extends AbstractAction {
	private static final String TAG = SaveDrawing.class.getSimpleName();
	private int id;
	private AbstractFrame parent;
	private String title;

	/**
	 * Constructor.
	 */
	public SaveDrawing(XmlElement pXml) {
		// A null element leaves the title null. Otherwise the title comes from getAttribute with
		// both key spellings and stays null when that lookup returns null.
		if (pXml != null) {
			String value = pXml.getAttribute("titleKey", "title-key");

			if(value != null) {
				this.title = value;
			}
		}
	}

	@Override
	public void addActions(Object obj) {
	}

	@Override
	public void createActions(XmlElement pXml, AbstractFrame pParent) {
	}

	@Override
	public int getActionId() {
		return id;
	}

	@Override
	public void setId(int pId) {
		this.id = pId;

	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String pTitle) {
		this.title = pTitle;
	}

	@Override
	public boolean execute(MasterFragment pFragment, AbstractFrame pFrame) {
		boolean lStatus = false;
		if (pFragment instanceof DrawingFragment) {
			// The drawing cache is enabled only for the capture; the copied bitmap keeps the
			// pixels after the cache is turned off again.
			pFragment.getView().setDrawingCacheEnabled(true);
			Bitmap pBitmap = pFragment.getView().getDrawingCache()
					.copy(Bitmap.Config.ARGB_8888, false);
			pFragment.getView().setDrawingCacheEnabled(false);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Encodes as JPEG at quality 90; Base64.DEFAULT output contains line breaks.
			pBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			byte[] byteArray = stream.toByteArray();
			String JPEGasString = Base64.encodeToString(byteArray, Base64.DEFAULT);
			// The signature is written before the file step, so it stays in the metadata even when
			// file creation fails and false is returned.
			Metadata lMetadata = pFrame.getRootMetadata();
			if(lMetadata != null)
				lMetadata.metadataMap.put("signature", JPEGasString);
			// createNewFile makes an empty file when none exists. A frame that is not a Draw is
			// logged and still counts as success.
			if(pFrame instanceof Draw){
				File lFile = new File(SystemInfo.getImageRootUrl() + File.separator + ((Draw)pFrame).filename);
				if(!lFile.exists())
					try {
						lFile.createNewFile();
					} catch (IOException e) {
						CustomLog.e(TAG, "Couldn't create file: " + lFile.getAbsolutePath());
						return lStatus;
					}
			} else {
				CustomLog.e(TAG, "Child not instance of Draw");
			}

			lStatus = true;
		}

		return lStatus;
	}

	@Override
	public boolean isValid(MasterFragment pFragment, AbstractFrame pFrameChild) {
		// Saving is offered only for a DrawingFragment that is not empty.
		return pFragment instanceof DrawingFragment && !((DrawingFragment) pFragment).isEmpty();
	}

	@Override
	public void setParent(AbstractFrame pParent) {
		this.parent = pParent;
	}
	
	@Override
	public AbstractFrame getParent() {
		return this.parent;
	}
}
