/*
 * Takes over the loaded page's title only when the fragment was reached from a LoginFragment. In
 * that case onPageFinished copies view.getTitle() into the frame's custom title and, if the
 * fragment has an activity, into the action bar; otherwise it does nothing. The constructors
 * forward to the base client.
 */
package com.zalvovo.app.praxis_app.utils.web;

import android.webkit.WebView;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.login.LoginFragment;

/**
 * Praxis app customization of the {@link com.zalvovo.app.utils.web.CustomWebViewClient}
 *
 */
public class CustomWebViewClient extends com.zalvovo.app.utils.web.CustomWebViewClient {

    public CustomWebViewClient(MasterFragment fragment) {
        super(fragment);
    }

    public CustomWebViewClient(MasterFragment fragment, WebViewClientListener listener) {
        super(fragment, listener);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        //Only take over the page title when coming from the login screen
        if (fragment != null && fragment.previousFragment instanceof LoginFragment) {

            String title = view.getTitle();
            fragment.getAbstractFrame().setCustomTitle(title);
            if (fragment.activity != null) {
                fragment.activity.setActionBarTitle(title);
            }
        }
    }
}
