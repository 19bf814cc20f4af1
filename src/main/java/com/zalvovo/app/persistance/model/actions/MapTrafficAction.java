/*
 * Toggles the traffic layer of a map fragment and reports whether a map was found.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.fragments.MapFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

/**
 * Toggles traffic layer on map.
 *
 */
public class MapTrafficAction extends AbstractAction {

    /**
     * Constructor.
     */
    public MapTrafficAction(XmlElement pXml) {
        super(pXml);
    }

    @Override
    public boolean execute(MasterFragment pFragment, AbstractFrame pFrameChild) {
        boolean lStatus = false;
        
        // When invoked on a pager, the action works on its currently visible page, so it applies
        // whether the map is shown directly or inside a ViewPagerFragment. Any other fragment
        // yields false.
        if (pFragment instanceof ViewPagerFragment) {
            pFragment = ((ViewPagerFragment) pFragment).getCurrentlyVisibleFragment();
        }
        
        if (pFragment instanceof MapFragment) {
            ((MapFragment) pFragment).toggleTraffic();
            lStatus = true;
        }
        
        return lStatus;
    }
}
