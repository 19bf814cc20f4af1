/*
 * Builds a login screen from the login_praxis layout, wrapped in a scroll view. The username and
 * password fields are inserted from child index 2 on, then a "no password" toggle row. Optional
 * forgot-password and register rows come from the Login frame, and a closing separator ends the
 * list. The toggle swaps the password field for a placeholder and hides it, and each link row
 * opens its Http target through openExternalLink. addAsLine gives both links the same
 * separator-plus-row layout and hands the row back for its click listener.
 */
package com.zalvovo.app.fragments.login;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvovo.app.App;
import com.zalvovo.app.adapter.DataAdapter;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.initialisation.Login;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.views.ViewHolder;

public class PraxisAppRegistrationLoginFragment
  extends LoginFragment
{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The base implementation is called first and the view it returns is ignored; this method
    // builds its own tree.
    super.onCreateView(inflater, container, savedInstanceState);
    // Inflated without a parent, so the root gets no parent layout params; the scroll view becomes
    // its parent at the end.
    ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.login_praxis, null);
    initLoginButton(layout);
    // Fields go in after the layout's first two children, and index only advances for a field that
    // exists. With no username the password lands at 2 and the toggle row at 3; with both, they
    // take 2 and 3 and the row 4.
    int index = 2;
    if (username != null) {
      layout.addView(username, index++, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    if (password != null) {
      layout.addView(password, index++, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    // A radio button drawn with the checkbox style serves as the toggle, with a generated id.
    passwordTransformation = new RadioButton(context);
    passwordTransformation.setId(App.generateViewId());
    passwordTransformation.setButtonDrawable(R.drawable.checkbox_button_style);
    passwordTransformation.setChecked(false);
    passwordTransformation.setOnClickListener(new View.OnClickListener()
    {
      // A radio button does not uncheck itself when clicked again, so the listener keeps its own
      // flag and sets the checked state from it at the end of each click.
      private boolean isChecked = false;

      @Override
      public void onClick(View v)
      {
        isChecked = !isChecked;
        // Without a password, a fixed placeholder password is used and the password field is hidden
        if (isChecked) {
          password.setText("NO_PASSWORD_PLACEHOLDER");
          // The hidden field also gives up its space. Clearing the text on uncheck keeps the
          // placeholder out of view.
          password.setVisibility(View.GONE);
        } else {
          password.setText(null);
          password.setVisibility(View.VISIBLE);
        }
        ((RadioButton)v).setChecked(isChecked);
      }
    });
    passwordTransformationLabel = ViewHolder.createTextView(context, null, null, null);
    passwordTransformationLabel.setText(App.getStringResource(R.string.lbl_noPassword));
    LinearLayout passwordLayout = new LinearLayout(context);
    passwordLayout.setOrientation(LinearLayout.HORIZONTAL);
    passwordLayout.addView(passwordTransformation, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    passwordLayout.addView(passwordTransformationLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    // The row goes at the index reached after the fields, directly below the last field present.
    layout.addView(passwordLayout, index, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    // Without a Login frame the method returns null and the layout built so far is dropped.
    Login login = (Login)getAbstractFrame();
    if (login == null) {
      return null;
    }
    // The row is only built for a non-null, non-empty value; TextUtils.isEmpty treats both alike.
    if (!TextUtils.isEmpty(login.forgotPassword))
    {
      // The Http element wraps the configured value and carries the label as its title, which the
      // click later passes to openExternalLink.
      final Http http = new Http(login.forgotPassword);
      http.title = App.getStringResource(R.string.lbl_forgotPassword);
      MasterFragment fragment = MasterFragment.instantiate(this, http);
      fragment.activity = activity;
      fragment.setActive(true);
      forgotPassword = ViewHolder.createTextView(context, null, null, null);
      forgotPassword.setText(R.string.lbl_forgotPassword);
      // 20 is in scaled pixels, the unit setTextSize(float) uses by default.
      forgotPassword.setTextSize(20.0F);
      // setPaintFlags replaces all paint flags instead of adding to them.
      forgotPassword.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
      // addAsLine appends to the end of the layout, so this row precedes the register row when
      // both are present.
      RelativeLayout frame = addAsLine(layout, forgotPassword);
      frame.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The listener sits on the whole row, so the arrow and the padding respond to taps as
          // well as the text.
          openExternalLink(http);
        }
      });
    }
    if (!TextUtils.isEmpty(login.register))
    {
      final Http http = new Http(login.register);
      http.title = App.getStringResource(R.string.lbl_register);
      MasterFragment fragment = MasterFragment.instantiate(this, http);
      fragment.activity = activity;
      fragment.setActive(true);
      register = ViewHolder.createTextView(context, null, null, null);
      register.setText(R.string.lbl_register);
      register.setTextSize(20.0F);
      register.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
      RelativeLayout frame = addAsLine(layout, register);
      frame.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          openExternalLink(http);
        }
      });
    }
    // Closing separator below the last row.
    layout.addView(ViewHolder.getSeparator(context, Color.GRAY, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1)));
    ScrollView scrollView = new ScrollView(context);
    // When the content is shorter than the screen, fillViewport stretches it to the viewport
    // height instead of leaving it at its natural height.
    scrollView.setFillViewport(true);
    scrollView.addView(layout);
    return scrollView;
  }
  
  /**
   * Appends a 1px separator, then a row padded 20dp top and bottom, with the text on the left and
   * an arrow on the right, vertically centred. Returns the row so the caller can attach the click.
   */
  private RelativeLayout addAsLine(ViewGroup layout, TextView textView)
  {
    // A height of 1 is in raw pixels, not dp, so the line stays one pixel on every screen density.
    RelativeLayout.LayoutParams paramsSeparator = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
    layout.addView(ViewHolder.getSeparator(context, Color.GRAY, paramsSeparator));
    RelativeLayout.LayoutParams paramsFrame = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    RelativeLayout frame = new RelativeLayout(context);
    frame.setPadding(0, App.densitised(20.0F), 0, App.densitised(20.0F));
    layout.addView(frame, paramsFrame);
    RelativeLayout.LayoutParams paramsTextView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // ALIGN_PARENT_LEFT is absolute left, not start, so the text stays left in right-to-left
    // layouts too.
    paramsTextView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    frame.addView(textView, paramsTextView);
    // A new arrow bitmap is created for each row.
    Bitmap bitmap = DataAdapter.createArrow(Color.GRAY, 10);
    ImageView imageView = new ImageView(context);
    RelativeLayout.LayoutParams paramsImageView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    paramsImageView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    paramsImageView.addRule(RelativeLayout.CENTER_VERTICAL);
    imageView.setImageBitmap(bitmap);
    frame.addView(imageView, paramsImageView);
    return frame;
  }
}
