/*
 * Asks a MapFragment to show its map type dialog; any other fragment makes the action return
 * false.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.fragments.MapFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

/**
 * Shows the map type dialog.
 *
 */
public class MapTypeDialog extends AbstractAction {

    /**
     * Constructor.
     */
    public MapTypeDialog(XmlElement pXml) {
        super(pXml);
    }

    /**
     * Builds the action without an XML element, then sets the title from the argument.
     */
    public MapTypeDialog(String pTitle) {
        this((XmlElement) null);
        this.title = pTitle;
    }

    @Override
	public boolean execute(MasterFragment pFragment, AbstractFrame pFrameChild) {
        boolean lStatus = false;
        
        if (pFragment instanceof MapFragment) {
            ((MapFragment) pFragment).showMapTypeDialog();

            lStatus = true;
        }
        
        return lStatus;
    }
}
