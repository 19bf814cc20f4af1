package com.zalvovo.app.persistance.model.actions;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.SamContent;

public class FragmentAction extends AbstractMetadataAction {

	public FragmentAction(XmlElement xml) {
		super(xml);
	}

	@Override
	public boolean execute(MasterFragment mf, AbstractFrame frameChild) {
		// Unlike the other Metadata actions, this does not use the base check; a non-Metadata
		// child is resolved to its root Metadata. Expects non-null mf and frameChild, which
		// isValid partly covers.
		Metadata mdc = null;
		if (frameChild instanceof Metadata) {
			mdc = (Metadata) frameChild;
		} else {
			mdc = frameChild.getRootMetadata();
		}
		return removeFragment(mdc, mf.activity);
	}

	@Override
	public boolean isValid(MasterFragment mf, AbstractFrame frameChild) {
		return frameChild != null && frameChild.getRootMetadata() != null;
	}

	/**
	 * Removes the fragment tagged with the content of the given
	 * {@link Metadata}
	 * 
	 * @param toRemove the {@link Metadata} to be removed from view
	 * @param activity the activity whose {@link FragmentManager} holds the fragment
	 * @return A boolean If a fragment was removed or not
	 */
	private boolean removeFragment(Metadata toRemove, FragmentActivity activity) {
		if (activity != null) {
			SamContent sc = ContentProvider.getContentImmediately(toRemove);
			if (sc != null) {
				FragmentManager fm = activity.getSupportFragmentManager();
				if (fm != null) {
					// Fragments are found by the tag equal to the content's toString value.
					Fragment fragment = fm.findFragmentByTag(sc.toString());
					if (fragment != null) {
						// Commits even after the state has been saved, accepting that the removal
						// may be lost if the activity is restored.
						fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
						return true;
					}
				}
			}
		}
		// False when there is no activity, no content or no matching fragment.
		return false;
	}
}
