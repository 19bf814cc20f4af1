/*
 * A base login fragment that defines the Result outcomes of a login attempt. Its refresh does
 * nothing.
 */
package com.zalvovo.app.fragments.login;

import com.zalvovo.app.fragments.MasterFragment;

public class AbstractLoginFragment extends MasterFragment
{
    public enum Result
    {
        NO_INTERNET_CONNECTION, MISSING_FIELDS_REQUIRED, WRONG_CREDENTIALS, SERVER_ERROR, SUCCESS, APP_OUT_OF_DATE
    }

    @Override
    public void refresh() { }
}
