/*
 * Draws the route on the map when the fragment's visible fragment is a MapFragment, and returns
 * whether it did.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.fragments.MapFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

/**
 * Shows route in map.
 */
public class Route extends AbstractAction {

    /**
     * Constructor.
     */
    public Route (XmlElement pXml) {
        super(pXml);
    }

    @Override
    public boolean execute(MasterFragment pFragment, AbstractFrame pFrameChild) {
        boolean lStatus = false;
        
        // The given fragment may be a container; the route is drawn on whatever getVisibleFragment
        // returns.
        if (pFragment != null && pFragment.getVisibleFragment() instanceof MapFragment) {
            ((MapFragment) pFragment.getVisibleFragment()).drawRoute();

            lStatus = true;
        }
        
        return lStatus;
    }
}
