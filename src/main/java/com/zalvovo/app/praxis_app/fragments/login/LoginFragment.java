package com.zalvovo.app.praxis_app.fragments.login;

import com.zalvovo.app.fragments.login.PraxisAppRegistrationLoginFragment;

/**
 * PraxisApp's login fragment, found by Reflection.getExtendedClass under the application's
 * package: the form with the "no password" toggle and the forgot-password and register rows.
 */
public class LoginFragment extends PraxisAppRegistrationLoginFragment
{
}
