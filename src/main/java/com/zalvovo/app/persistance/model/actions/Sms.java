package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

/**
 * SMS action. The message is read from the 'msg' attribute, the recipient from the 'to' attribute.
 * 
 *
 */
public class Sms extends AbstractAction {
    /** The message */
    public String message;
    /** The target to send to */
    public String to;
    
    /**
     * Constructor.
     */
    public Sms(XmlElement pXml) {
        super(pXml);
        
        // Reads msg into message and to into to, ignoring any other attribute. With no attributes
        // both stay null, and a repeated attribute overwrites the earlier value. Mail relies on
        // this parsing.
        if (pXml.attributes != null) {
            for (XmlAttribute lAttr: pXml.attributes) {
                if ("msg".equals(lAttr.id)) {
                    this.message = lAttr.value;
                } else if ("to".equals(lAttr.id)) {
                    this.to = lAttr.value;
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
