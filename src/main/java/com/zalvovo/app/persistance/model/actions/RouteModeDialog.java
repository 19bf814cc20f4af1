/*
 * Shows the route mode dialog when invoked directly on a MapFragment, passing null for both
 * arguments, and returns false for any other fragment.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.fragments.MapFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

/**
 * Shows the route mode dialog on map.
 *
 */
public class RouteModeDialog extends AbstractAction {

    /**
     * Constructor.
     */
    public RouteModeDialog(XmlElement pXml) {
        super(pXml);
    }

    @Override
    public boolean execute(MasterFragment pFragment, AbstractFrame pFrameChild) {
        boolean lStatus = false;
        
        // Unlike Route, the fragment itself must be the map; no visible child is looked up.
        if (pFragment instanceof MapFragment) {
            ((MapFragment) pFragment).showRouteDialog(null, null);

            lStatus = true;
        }
        
        return lStatus;
    }
}
