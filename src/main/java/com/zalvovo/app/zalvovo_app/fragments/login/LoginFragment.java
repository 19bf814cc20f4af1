package com.zalvovo.app.zalvovo_app.fragments.login;

import com.zalvovo.app.fragments.login.StandardLoginFragment;

/**
 * This app's login fragment, found by Reflection.getExtendedClass under the application's package:
 * the standard login form.
 */
public class LoginFragment extends StandardLoginFragment
{
}
