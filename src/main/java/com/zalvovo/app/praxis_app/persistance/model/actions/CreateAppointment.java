/*
 * Opens the createAppointment.html page. execute wraps the page in a new Html frame whose parent
 * is the given frame, hands that frame to the OnItemClick singleton with the fragment, and reports
 * true. The parent passed to the constructor is not kept.
 */
package com.zalvovo.app.praxis_app.persistance.model.actions;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Html;
import com.zalvovo.app.praxis_app.OnItemClick;

public class CreateAppointment extends AbstractAction {

    public CreateAppointment(XmlElement el, AbstractFrame parent) {
        super(el);
    }

    @Override
    public boolean execute(MasterFragment fragment, AbstractFrame abstractFrame) {
        Html frame = new Html(null, abstractFrame, "createAppointment.html");

        OnItemClick.getInstance().onItemClicked(frame, fragment, null);

        return true;
    }

}
