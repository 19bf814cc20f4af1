/*
 * Lays out the login form for this app variant. It inflates R.layout.login_praxis, wires the
 * layout's login button, inserts the code-built username, password and show-password views at
 * fixed child positions, appends the forgot-password and register links, and wraps everything in a
 * ScrollView. With no Login frame it returns null, matching LoginFragment.onCreate, which then
 * built no views.
 */
package com.zalvovo.app.fragments.login;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zalvovo.app.initialisation.Login;
import com.zalvovo.app.zalvovo_app.R;

public class PraxisAppLoginFragment extends LoginFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The superclass call stores the container. The view it returns is not used.
        super.onCreateView(inflater, container, savedInstanceState);
        Login login = (Login) getAbstractFrame();
        if(login == null)
            return null;
        // Inflated with no parent, so the root's XML layout parameters are not applied.
        ViewGroup loginView = (ViewGroup) inflater.inflate(R.layout.login_praxis, null);
        initLoginButton(loginView);

        // Generated views are inserted from child position 2 on, and the index moves only when a
        // view is added. With both fields present, username goes to 2, password to 3 and the
        // show-password row to 4.
        int index = 2;
        if(username != null)
            loginView.addView(username, index++, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if(password != null)
            loginView.addView(password, index++, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if(passwordTransformation != null)
        {
            // With a label, the toggle and label share a horizontal row. Without one, the toggle
            // alone takes the slot.
            if(passwordTransformationLabel != null)
            {
                LinearLayout pwdLayout = new LinearLayout(context);
                pwdLayout.setOrientation(LinearLayout.HORIZONTAL);
                pwdLayout.addView(passwordTransformation, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                pwdLayout.addView(passwordTransformationLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                loginView.addView(pwdLayout, index++, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            else
                loginView.addView(passwordTransformation, index++, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // The links are appended after every existing child, with top margins of 40 and 20 pixels
        // and text sizes of 20 sp.
        if(forgotPassword != null)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.topMargin = 40;
            forgotPassword.setText(R.string.lbl_forgotPassword);
            forgotPassword.setTextSize(20f);
            loginView.addView(forgotPassword, params);
        }

        if(register != null)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.topMargin = 20;
            register.setText(R.string.lbl_register);
            register.setTextSize(20f);
            loginView.addView(register, params);
        }

        if(login.getBackground() != null)
        {
            Log.i("tk-log", "wanna add custom login config");
        }

        ScrollView scrollView = new ScrollView(context);
        // fillViewport stretches the form to at least the ScrollView's height when the content is
        // shorter.
        scrollView.setFillViewport(true);
        scrollView.addView(loginView);
        return scrollView;
    }
}
