/*
 * Builds a login form in code from the Login frame and runs the login on a background task.
 * onCreate creates username and password fields only when the frame lacks those values, and adds a
 * show-password toggle and forgot-password and register links that open Http frames in place. A
 * subclass such as PraxisAppLoginFragment places these views and calls initLoginButton in its own
 * onCreateView. onDone checks and stores the entered credentials, fetches a ticket and maps the
 * outcome to an AbstractLoginFragment.Result. SUCCESS starts a SyncTask, other results show a
 * toast, and in every case the progress dialog tagged "Login" is dismissed. onDestroyView detaches
 * listeners and drops the field references.
 */
package com.zalvovo.app.fragments.login;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovo.app.App;
import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.exceptions.AppOutOfDate;
import com.zalvovo.app.exceptions.HttpException;
import com.zalvovo.app.exceptions.NoInternetConnection;
import com.zalvovo.app.exceptions.NoValidTicket;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.initialisation.Login;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.sync.SyncListener;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.ReplaceFragment;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;
import com.zalvovo.app.views.ViewHolder;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class LoginFragment extends AbstractLoginFragment
{
    protected TextView forgotPassword;
    protected TextView register;
    protected Button loginButton;
    protected EditText username;
    protected EditText password;
    protected RadioButton passwordTransformation;
    protected TextView passwordTransformationLabel;

    /**
     * Http frames built from login.register and login.forgotPassword. Each stays null when the
     * frame gives no such URL.
     */
    protected AbstractFrame registerAction;
    protected AbstractFrame forgotPasswordAction;
    /**
     * Set true after a valid ticket and saved through LoginActivity.saveStatusFlagStatic. In this
     * class it is only ever set to true.
     */
    private boolean loginFlag;

    /**
     * Stored by onCreateView, and null until then.
     */
    protected ViewGroup container = null;
    /**
     * The text color of both fields. The underline tint instead follows login.getTextColor().
     */
    protected int textColor = Color.BLACK;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Login login = (Login) getAbstractFrame();
        // A fragment the system restores (e.g. after rotation) has no frame: it builds no form,
        // and its onCreateView gives no view.
        if(login == null)
        {
            ViewHolder.createTextView(
                    context,
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT),
                    null,
                    null
            ).setText("No valid login object");
            return;
        }

        // A username field is built only when the frame holds no username, so a form may have both
        // fields, one of them, or neither. checkMissingRequiredFields follows the same null
        // checks.
        if(! login.hasUsername())
        {
            username = new EditText(context);
            username.setId(App.generateViewId());
            username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            username.setTextColor(textColor);
            username.setHintTextColor(getResources().getColor(R.color.lt_gray));

            // On API 21 and up, the tint uses the login's text color while focused and black
            // otherwise. Older versions get one color filter in the login's color on the current
            // background.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            {
                int[][] states = new int[][] {
                        new int[] { android.R.attr.state_focused},
                        new int[] {-android.R.attr.state_focused}
                };

                int[] colors = new int[] {
                        login.getTextColor(),
                        Color.BLACK
                };

                username.setBackgroundTintList(new ColorStateList(states, colors));
            }
            else
                username.getBackground().setColorFilter(login.getTextColor(), PorterDuff.Mode.SRC_IN);

            username.setBackgroundResource(R.drawable.abc_edit_text_material);
            username.setHint(R.string.lbl_username);
            username.setSingleLine();
            username.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
                {
                    // Enter on key down submits. The matching key up and all other keys return
                    // false and are not consumed.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        onDone(username);
                        return true;
                    }
                    return false;
                }
            });
        }

        if(! login.hasPassword())
        {
            password = new EditText(context);
            password.setId(App.generateViewId());
            password.setSingleLine();
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            password.post(new Runnable() {
                @Override
                public void run() {
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            });
            password.setTextColor(textColor);
            password.setHintTextColor(getResources().getColor(R.color.lt_gray));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            {
                int[][] states = new int[][] {
                        new int[] { android.R.attr.state_focused},
                        new int[] {-android.R.attr.state_focused}
                };

                int[] colors = new int[] {
                        login.getTextColor(),
                        Color.BLACK
                };

                password.setBackgroundTintList(new ColorStateList(states, colors));
            }
            else
                password.getBackground().setColorFilter(login.getTextColor(), PorterDuff.Mode.SRC_IN);

            password.setBackgroundResource(R.drawable.abc_edit_text_material);
            password.setHint(R.string.lbl_password);
            password.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
                {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        onDone(password);
                        return true;
                    }
                    return false;
                }
            });

            passwordTransformation = new RadioButton(context);
            passwordTransformation.setId(App.generateViewId());
            passwordTransformation.setButtonDrawable(R.drawable.checkbox_button_style);
            passwordTransformation.setChecked(false);

            passwordTransformation.setOnClickListener(new View.OnClickListener()
            {
                // The listener keeps its own flag, starting from the button's unchecked state, and
                // flips it on each click. It then forces the RadioButton to match, so clicking
                // again unchecks it.
                private boolean isChecked = passwordTransformation.isChecked();
                @Override
                public void onClick(View v)
                {
                    isChecked = !isChecked;

                    // Checked removes the transformation so the password shows as plain text.
                    // Unchecked masks it again.
                    if (isChecked)
                        password.setTransformationMethod(null);
                    else
                        password.setTransformationMethod(PasswordTransformationMethod.getInstance());

                    // Puts the cursor back at the end of the text after the switch.
                    password.setSelection(password.getText().length());

                    ((RadioButton) v).setChecked(isChecked);
                }
            });

            passwordTransformationLabel = ViewHolder.createTextView(context, null, null, null);
            passwordTransformationLabel.setText(App.getStringResource(R.string.lbl_showPassword));
        }

        // The forgot-password and register links open their pages in this screen
        if(! TextUtils.isEmpty(login.forgotPassword))
        {
            forgotPasswordAction = new Http(login.forgotPassword);
            forgotPassword = createLink(forgotPasswordAction, R.string.lbl_forgotPassword);
        }

        if(! TextUtils.isEmpty(login.register))
        {
            registerAction = new Http(login.register);
            register = createLink(registerAction, R.string.lbl_register);
        }
    }

    /**
     * Gives the frame its localized title and returns a TextView with a generated id. Clicking
     * that view opens the frame through openExternalLink.
     */
    private TextView createLink(final AbstractFrame action, int title)
    {
        action.setTitle(App.getStringResource(title));
        TextView link = ViewHolder.createTextView(context, null, null, null);
        link.setId(App.generateViewId());
        link.setText(title);
        link.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openExternalLink(action);
            }
        });
        return link;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.container = container;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Prefills the username field with the stored credential, but only when the field exists
        // and a non-empty name is stored.
        String user = AccountUtil.getCredential( AccountUtil.Credential.USERNAME );
        if(username != null && ! TextUtils.isEmpty(user))
            setUsername(user);
    }


    @Override
    public void onDestroyView()
    {
        if(username != null)
        {
            username.setOnKeyListener(null);
            username = null;
        }

        if(password != null)
        {
            password.setOnKeyListener(null);
            password = null;
        }

        if(passwordTransformation != null)
        {
            passwordTransformation.setOnClickListener(null);
            passwordTransformation = null;
        }

        if(loginButton != null)
        {
            loginButton.setOnClickListener(null);
            loginButton.setOnKeyListener(null);
            loginButton = null;
        }

        if(register != null)
        {
//            TODO - remover actionlistener
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * With a null view the button is created in code. Otherwise the given layout must contain
     * R.id.loginBtn, because the listeners below are set on the button found there.
     */
    protected void initLoginButton(View view)
    {
        if(view == null)
        {
            loginButton = new Button(context);
            loginButton.setId(App.generateViewId());
            loginButton.setText(App.getStringResource(R.string.lbl_login));
        }
        else
            loginButton = (Button) view.findViewById(R.id.loginBtn);

        // Both a click and Enter on key down submit, passing the button as the view whose soft
        // keyboard gets hidden.
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDone(v);
            }
        });

        loginButton.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()))
                {
                    onDone(v);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Replaces the current fragment with one made by instantiate for the given frame, so the
     * linked page opens inside this activity.
     */
    protected void openExternalLink(AbstractFrame abstractFrame)
    {
        MasterFragment currentFragment = activity.getCurrentFragment();
        MasterFragment newFragment = instantiate(LoginFragment.this, abstractFrame);
        ReplaceFragment.put(currentFragment, newFragment, activity);
    }

    public void onDone()
    {
        onDone(loginButton);
    }

    public void onDone(View v)
    {
        // A null view falls back to loginButton, which onPreExecute then uses to hide the soft
        // keyboard.
        final View view = (v != null) ? v : loginButton;

        new AsyncTask<Void, Void, AbstractLoginFragment.Result>()
        {
            @Override
            protected void onPreExecute()
            {
                App.hideSoftKeyboard(view);

                // The tag "Login" is what onPostExecute uses to dismiss this dialog, whatever the
                // result.
                showDialog(
                        new DialogFragment.Builder(DialogFragment.Type.PROGRESS)
                                .setMessage(R.string.msg_loginProgress)
                                .setTag("Login")
                );
            }

            @Override
            protected AbstractLoginFragment.Result doInBackground(Void... params)
            {
                AbstractLoginFragment.Result result;
                // Field checking comes first. Non-empty values are stored through AccountUtil, and
                // an empty field yields MISSING_FIELDS_REQUIRED without any network call.
                if(checkMissingRequiredFields())
                {
                    if(WebUtil.checkInternetConnectivity(activity))
                    {
                        try
                        {
                            // A ticket counts as valid only if it is non-null and contains
                            // "TICKET_". Any other string, or null, gives WRONG_CREDENTIALS.
                            String ticket = WebUtil.getAlfTicket(activity);
                            if(ticket != null && ticket.contains("TICKET_"))
                            {
                                loginFlag = true;
                                LoginActivity.saveStatusFlagStatic(loginFlag);
                                result = AbstractLoginFragment.Result.SUCCESS;
                            }
                            else
                                result = AbstractLoginFragment.Result.WRONG_CREDENTIALS;
                        }
                        catch ( HttpException e) {
                            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                            // An HttpException supplies its own Result through getError instead of
                            // a fixed one.
                            result = e.getError();
                        } catch (NoInternetConnection noInternetConnection) {
                            CustomLog.e(TAG, noInternetConnection.getMessage(), Thread.currentThread().getStackTrace());
                            result = AbstractLoginFragment.Result.NO_INTERNET_CONNECTION;
                        } catch (NoValidTicket noValidTicket) {
                            CustomLog.e(TAG, noValidTicket.getMessage(), Thread.currentThread().getStackTrace());
                            result = AbstractLoginFragment.Result.SERVER_ERROR;
                        }catch (SocketTimeoutException e){
                            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                            // SocketTimeoutException must be caught before its superclass
                            // IOException. Both, like NoValidTicket, end as SERVER_ERROR.
                            result = AbstractLoginFragment.Result.SERVER_ERROR;
                        } catch (IOException e) {
                            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                            result = AbstractLoginFragment.Result.SERVER_ERROR;
                        } catch (AppOutOfDate appOutOfDate) {
                            CustomLog.e(TAG, appOutOfDate.getMessage(), Thread.currentThread().getStackTrace());
                            result = AbstractLoginFragment.Result.APP_OUT_OF_DATE;
                        }

                    }
                    else
                        result = AbstractLoginFragment.Result.NO_INTERNET_CONNECTION;
                }
                else
                    result = AbstractLoginFragment.Result.MISSING_FIELDS_REQUIRED;

                return result;
            }

            @Override
            protected void onPostExecute(AbstractLoginFragment.Result result)
            {
                switch (result)
                {
                    // The SyncTask is built by reflection, with the activity passed both as
                    // FragmentActivity and as SyncListener. The casts require activity to be a
                    // LoginActivity, and any other type throws ClassCastException.
                    case SUCCESS:
                        ((SyncTask) Reflection.newInstance(
                                context,
                                SyncTask.class,
                                new Class[]{ FragmentActivity.class, SyncListener.class },
                                new Object[]{ (LoginActivity) activity, (LoginActivity) activity })).start();
                        break;
                    case SERVER_ERROR:
                        showException(App.getStringResource(R.string.msg_serverError));
                        break;
                    case MISSING_FIELDS_REQUIRED:
                        showException(App.getStringResource(R.string.msg_missingRequiredFields));
                        break;
                    case NO_INTERNET_CONNECTION:
                        showException(App.getStringResource(R.string.msg_noInternetConnection));
                        break;
                    case WRONG_CREDENTIALS:
                        showException(App.getStringResource(R.string.msg_wrongCredentials));
                        break;
                    case APP_OUT_OF_DATE:
                        showException(App.getStringResource(R.string.msg_appOutOfDate));
                        break;
                }

                // Runs after any toast, and on success after the sync has been started.
                DialogFragment.dismissDialog(LoginFragment.this, "Login");
            }

        }.execute(null, null);
    }

    @Override
    public boolean onBackPressed()
    {
        return super.onBackPressed();
    }

    /**
     * Returns true only when every field that exists is non-empty. With neither field present it
     * returns false, so the login reports MISSING_FIELDS_REQUIRED.
     */
    private boolean checkMissingRequiredFields()
    {
        boolean allFilled = false;
        if(username != null && password != null)
        {
            // An empty username short-circuits, so the password is neither checked nor saved.
            if(checkAndSaveUsername())
            {
                if(checkAndSavePassword())
                    allFilled = true;
            }
        }
        else if(username != null)
        {
            if(checkAndSaveUsername())
                allFilled = true;
        }
        else if(password != null)
        {
            if(checkAndSavePassword())
                allFilled = true;
        }

        return allFilled;
    }

    private boolean checkAndSaveUsername()
    {
        // Returns true when there is no username field. Otherwise it stores a non-empty value and
        // returns true, or returns false for empty text without storing anything.
        boolean valid = true;
        if(username != null)
        {
            String username = this.username.getText().toString();
            if(! TextUtils.isEmpty(username))
                AccountUtil.putCredential( AccountUtil.Credential.USERNAME, username );
            else valid = false;
        }
        return valid;
    }

    private boolean checkAndSavePassword()
    {
        // Same rule as the username: a missing field passes, and empty text fails and is not
        // stored.
        boolean valid = true;
        if(password != null)
        {
            String password = this.password.getText().toString();
            if(! TextUtils.isEmpty(password))
                AccountUtil.putCredential( AccountUtil.Credential.PASSWORD, password );
            else
                valid = false;
        }
        return valid;
    }

    private void showException(String message)
    {
//        Automatic dismiss of a dialog will also be done within the method after showing this.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean isHandled = false;
        // Without an activity or connectivity nothing is tried and false is returned; the
        // superclass handler is not called either.
        if(activity != null && WebUtil.checkInternetConnectivity(activity))
        {
            try
            {
                Login login = App.getInstance().getAppProperties().login;
                // Matches the item id against each login action and treats a match as Http. A URL
                // containing "external:" goes to the system with its first "external:" removed, so
                // "external:X" becomes "X". Any other URL opens as a fragment in place, and a
                // match returns true.
                for(AbstractAction abstractAction : login.getActions())
                {
                    if(menuItem.getItemId() == abstractAction.getActionId())
                    {
                        String httpRequest = ((Http) abstractAction).getContentOrUrl();
                        if (httpRequest.contains("external:"))
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpRequest.replaceFirst("external:", "")));
                            startActivity(intent);
                        }
                        else
                        {
                            MasterFragment currentFragment = activity.getCurrentFragment();
                            MasterFragment newFragment = instantiate(this, (Http) abstractAction);
                            ReplaceFragment.put(currentFragment, newFragment, activity);
                        }
                        return true;
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception here, including a non-Http action failing the cast, is logged, and
                // the superclass handler then runs.
                CustomLog.e(TAG, e.getMessage());
            }

            isHandled = super.onOptionsItemSelected(menuItem);
        }

        return isHandled;
    }

    public void setUsername(String username)
    {
        // Sets the text and moves the cursor to its end. It does nothing when the form has no
        // username field.
        if(this.username != null)
        {
            this.username.setText(username);
            this.username.setSelection(this.username.getText().length());
        }
    }
}
