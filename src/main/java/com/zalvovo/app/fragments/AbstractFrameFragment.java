package com.zalvovo.app.fragments;

import com.google.android.gms.maps.SupportMapFragment;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

/**
 * The Class AbstractFrameFragment.
 */
public abstract class AbstractFrameFragment extends SupportMapFragment {
	

	/**
	 * Starts true so the fragment counts as pausing until its first onResume.
	 */
	private boolean isPausing=true;
	
	private AbstractFrame abstractFrame;
	
	/**
	 * Gets the abstract frame.
	 *
	 * @return the abstract frame
	 */
	public AbstractFrame getAbstractFrame(){
		return abstractFrame;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		isPausing=false;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		isPausing=true;
	}
	
	/**
	 * Checks if is pausing.
	 *
	 * @return true, if is pausing
	 */
	public boolean isPausing(){
		return isPausing;
	}

	/**
	 * Refresh.
	 */
	public abstract void refresh();
	
	
	/**
	 * Refresh badge.
	 */
	public abstract void refreshBadge();

	/**
	 * Sets the abstract frame.
	 *
	 * @param abstractFrame the new abstract frame
	 */
	public void setAbstractFrame(AbstractFrame abstractFrame) {
		// A null frame is ignored and the previous frame and modified value are kept.
		if(abstractFrame!=null){
			this.abstractFrame = abstractFrame;
			Metadata meta =abstractFrame.getRootMetadata();
			if(meta!=null){
				// Only a frame with root metadata updates modified. A missing MODIFIED item leaves
				// the old value, because setModified skips null.
				setModified(meta.getMetadataValue(Metadata.Item.MODIFIED));
			}
		}
	}

	/** The modified. */
	private String modified;
	
	/**
	 * Gets the modified.
	 *
	 * @return the modified
	 */
	public String getModified() {
		return modified;
	}

	/**
	 * Sets the modified.
	 *
	 * @param modified the new modified
	 */
	public void setModified(String modified) {
		// Null never overwrites. Only onDestroy clears the field.
		if(modified!=null){
			this.modified = modified;
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.google.android.gms.maps.SupportMapFragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Both references are dropped before the superclass tears down the map.
		modified = null;
		abstractFrame=null;
		super.onDestroy();
	}

}
