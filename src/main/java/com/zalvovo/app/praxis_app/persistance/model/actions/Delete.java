/*
 * Narrows when deletion is offered: isValid accepts frameChild only when it is a Metadata whose
 * getRootMetadata() is not null. A null frameChild already fails the instanceof test.
 */
package com.zalvovo.app.praxis_app.persistance.model.actions;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

public class Delete extends com.zalvovo.app.persistance.model.actions.Delete {

    public Delete(XmlElement el) {
        super(el);
    }

    @Override
    public boolean isValid(MasterFragment fragment, AbstractFrame frameChild) {
        return (frameChild instanceof Metadata) && frameChild != null && frameChild.getRootMetadata() != null;
    }
}
