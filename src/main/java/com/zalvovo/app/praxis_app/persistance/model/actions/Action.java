/*
 * Adds the name createAppointment, bound to CreateAppointment, to the inherited actions map once
 * super() has filled it.
 */
package com.zalvovo.app.praxis_app.persistance.model.actions;

public class Action extends com.zalvovo.app.persistance.model.actions.Action {

    public Action() {
        super();
        actions.put("createAppointment", CreateAppointment.class);
    }
}
