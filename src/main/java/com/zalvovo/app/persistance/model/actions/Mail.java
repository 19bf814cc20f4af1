/*
 * Mail action that reads the 'cc' and 'subject' attributes of its XML element, in addition to the
 * message and recipient that the Sms superclass reads from 'msg' and 'to'.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

public class Mail extends Sms {
    public String cc;
    public String subject;
    
    /**
     * Constructor.
     */
    public Mail(XmlElement pXml) {
        super(pXml);
        
        // Attributes with other ids are ignored, and a repeated id keeps its last value.
        if (pXml.attributes != null) {
            for (XmlAttribute lAttr: pXml.attributes) {
                if ("cc".equals(lAttr.id)) {
                    this.cc = lAttr.value;
                } else if ("subject".equals(lAttr.id)) {
                    this.subject = lAttr.value;
                }
            }
        }
    }

    @Override
	public boolean execute(MasterFragment pFragment, AbstractFrame pFrameChild) {
        boolean lStatus = false;
        
        return lStatus;
    }
}
