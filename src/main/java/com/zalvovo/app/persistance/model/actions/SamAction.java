/*
 * Opens the content stored under the file path from the 'path' attribute. It looks up the metadata
 * for that path, loads its content at once, builds a fragment for it and lets the main activity
 * replace the current fragment. It is offered only when a path is set and metadata exists for it.
 */
package com.zalvovo.app.persistance.model.actions;

import android.support.v4.app.FragmentActivity;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.SamContent;

/** 
 * Sam action.
 * 
 */
public class SamAction extends AbstractAction {
    /** path */
    public String path;

    /**
     * Constructor.
     */
    public SamAction(XmlElement pXml) {
        super(pXml);

        if (pXml.attributes != null) {
            for (XmlAttribute lAttr: pXml.attributes) {
            	if ("path".equals(lAttr.id)) {
            		this.path = lAttr.value;
            	}
            }
        }
    }
    
	@Override
	public boolean execute(final MasterFragment pFragment, AbstractFrame pFrameChild) {
		boolean lStatus = false;
		
		if (pFragment != null) {
			Metadata lMetadata = ContentProvider.getMetadataByFilePath(pFragment.context,path);
			SamContent lContent = ContentProvider.getContentImmediately(lMetadata);
			// Success depends only on content being found. The fragment is swapped in only when
			// the activity is a MainFragmentActivity, yet true is returned either way.
			if (lContent != null) {
				MasterFragment lFragment = MasterFragment.instantiate(pFragment, lContent);
				FragmentActivity lActivity = pFragment.getActivity();
				if (lActivity instanceof MainFragmentActivity) {
					((MainFragmentActivity)lActivity).replaceFragment(pFragment, lFragment);
				}
				
				lStatus = true;
			}
		}
		
		return lStatus;
	}
    
	@Override
	public boolean isValid(MasterFragment pFragment, AbstractFrame pFrameChild) {
		// Runs the same metadata lookup as execute, so each validity check repeats that lookup.
		return path != null && pFragment != null && ContentProvider.getMetadataByFilePath(pFragment.context, path) != null;
	}
}
