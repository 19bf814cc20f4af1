package com.zalvovo.app.praxis_app;

/**
 * Praxis App customization of the {@link com.zalvovo.app.OnItemClick}. Reflection.newInstance
 * builds it in place of the base class when the package is the Praxis one; it adds no behaviour of
 * its own.
 */
public class OnItemClick extends com.zalvovo.app.OnItemClick {

    protected OnItemClick() {
    }
}
