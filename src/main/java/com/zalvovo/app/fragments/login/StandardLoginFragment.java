/*
 * Builds the standard login form in code, inside a padded, full-size RelativeLayout. It holds the
 * fields, a no-password toggle with its label, a login button 30dp below them, and the
 * forgot-password and register links stacked beneath. Which fields are added follows the Login
 * frame's hasUsername and hasPassword checks. Each later view is anchored by a BELOW rule to a
 * child picked by its position, so the order of the addView calls decides the layout.
 */
package com.zalvovo.app.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovo.app.App;
import com.zalvovo.app.initialisation.Login;

/**
 * Login form in a RelativeLayout. Each view is placed below an earlier one, which only works if
 * that view has an id.
 */
public class StandardLoginFragment
  extends LoginFragment
{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The view returned by the base implementation is ignored; the tree below replaces it.
    super.onCreateView(inflater, container, savedInstanceState);
    RelativeLayout layout = new RelativeLayout(context);
    layout.setPadding(App.densitised(10.0F), App.densitised(10.0F), App.densitised(10.0F), App.densitised(10.0F));
    layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    Login login = (Login)getAbstractFrame();
    // With no Login frame the fragment gets no view at all.
    if (login == null) {
      return null;
    }
    if (login.background != null) {
      App.applyBackground(layout, login.background.getBackgroundWithAlpha());
    }
    // The username field is added only when hasUsername() is false, and with no BELOW rule it sits
    // at the top of the layout.
    if (!login.hasUsername())
    {
      RelativeLayout.LayoutParams paramsUsername = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      layout.addView(username, paramsUsername);
    }
    if (!login.hasPassword())
    {
      RelativeLayout.LayoutParams paramsPassword = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      // With no username view the password field gets no rule and takes the top position instead.
      if (username != null) {
        paramsPassword.addRule(RelativeLayout.BELOW, username.getId());
      }
      layout.addView(password, paramsPassword);
      RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      paramsButton.addRule(RelativeLayout.BELOW, password.getId());
      layout.addView(passwordTransformation, paramsButton);
      RelativeLayout.LayoutParams paramsPasswordTransformationLabel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      // The label sits right of the toggle with their baselines aligned.
      paramsPasswordTransformationLabel.addRule(RelativeLayout.ALIGN_BASELINE, passwordTransformation.getId());
      paramsPasswordTransformationLabel.addRule(RelativeLayout.RIGHT_OF, passwordTransformation.getId());
      layout.addView(passwordTransformationLabel, paramsPasswordTransformationLabel);
    }
    RelativeLayout.LayoutParams paramsLoginButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // The anchor is picked by position. After the password block the last two children are the
    // toggle and its label, so getChildCount() - 2 is the toggle; username, password, toggle and
    // label give 4 - 2 = 2, the toggle. With password null, getChildCount() - 1 takes the last
    // child added.
    if (username == null) {
      paramsLoginButton.addRule(RelativeLayout.BELOW, layout.getChildAt(layout.getChildCount() - 2).getId());
    } else if (password == null) {
      paramsLoginButton.addRule(RelativeLayout.BELOW, layout.getChildAt(layout.getChildCount() - 1).getId());
    } else {
      paramsLoginButton.addRule(RelativeLayout.BELOW, layout.getChildAt(layout.getChildCount() - 2).getId());
    }
    paramsLoginButton.topMargin = App.densitised(30.0F);
    // Null is passed here, and the button is placed by this method with the params built above.
    initLoginButton(null);
    layout.addView(loginButton, paramsLoginButton);
    // The forgot-password and register links go below the button, one under the other.
    for (TextView link : new TextView[] { forgotPassword, register }) {
      if (link != null) {
        RelativeLayout.LayoutParams paramsLink = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Each link anchors to whatever was added last, so the first sits under the login button
        // and the second under the first. A null link is skipped, so with no forgot-password link
        // the register link sits directly under the button.
        paramsLink.addRule(RelativeLayout.BELOW, layout.getChildAt(layout.getChildCount() - 1).getId());
        paramsLink.topMargin = App.densitised(20.0F);
        layout.addView(link, paramsLink);
      }
    }
    return layout;
  }
}
