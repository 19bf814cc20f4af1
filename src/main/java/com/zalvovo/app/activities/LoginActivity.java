/*
 * Hosts the login screen in a FrameLayout built in code. It fills the app's shared Login frame
 * with a title and two legal Http pages, then adds a login fragment as the root. As a
 * SyncListener, it finishes on the UI thread once sync ends, and cleanUp then schedules removal of
 * the root fragment. Back closes the task, and Enter submits the form. A static helper stores a
 * boolean flag keyed by the class's simple name.
 */
package com.zalvovo.app.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.zalvovo.app.App;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.login.AbstractLoginFragment;
import com.zalvovo.app.fragments.login.LoginFragment;
import com.zalvovo.app.initialisation.Login;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.sync.SyncListener;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.ReplaceFragment;

public class LoginActivity extends MasterFragmentActivity implements SyncListener {

    public static final String LOGIN_FLAG = "loginFlag";

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * These pages are static, so all instances share them; their titles are set once in the static
     * initializer.
     */
    private static Http impressum = new Http("https://www.app-vendor.example/impressum");
    private static Http datenschutz;

    /**
     * The generated id links the container to the fragment transaction and to getContainerView.
     */
    private final int containerId = App.generateViewId();

    static {
        // Runs once when the class loads, so titles come from string resources at that moment.
        impressum.setTitle(App.getStringResource(R.string.lbl_legalInfo));

        datenschutz = new Http("https://www.app-vendor.example/datenschutz");
        datenschutz.setTitle(App.getStringResource(R.string.lbl_dataProtectionRegulations));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        create(savedInstanceState);
    }

    @SuppressLint("NewApi")
    protected void create(Bundle savedInstanceState) {


        // The id must be set before the container is used as the transaction target.
        ViewGroup container = new FrameLayout(this.getApplicationContext());
        container.setId(containerId);

        Login login = App.getInstance().getAppProperties().login;


        // Window features must be requested before setContentView below, or Android throws.
        if (supportRequestWindowFeature(Window.FEATURE_PROGRESS)) {
            this.featureProgressEnabled = true;
        }

        if (supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)) {

            this.setupActionBar(login.getTitle());

            // The bar is configured with the login title but starts hidden.
            this.getSupportActionBar().hide();
        }

        this.setContentView(container);

        // With an overlay the action bar draws over the content, so the container is pushed down
        // by action bar plus status bar height.
        if (this.getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {

            int contentTopMargin = this.getActionBarHeight() + this.getStatusBarHeightCompat();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            lp.topMargin = contentTopMargin;
        }


        // A root fragment that already exists is reused; otherwise the class that
        // Reflection.getExtendedClass returns for LoginFragment is instantiated.
        AbstractLoginFragment fragment = (AbstractLoginFragment) this.getRootFragment();

        if (fragment == null) {
            fragment = (LoginFragment) MasterFragment.instantiate(this
                    .getApplicationContext(), Reflection.getExtendedClass(this
                    .getApplicationContext(), LoginFragment.class).getName());
        }

        // login comes from the app-wide properties, so these changes are visible to every other
        // reader of that object.
        login.title = App.getStringResource(R.string.lbl_login_title);
        // the legal pages join the login screen's menu links
        login.addActions(impressum);
        login.addActions(datenschutz);

        fragment.setAbstractFrame(login);
        fragment.setActive(true);
        fragment.setRootFragment(true);

        // add fragments ...
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(container.getId(), fragment, fragment.getFragmentTag());

        // commitAllowingStateLoss lets the add proceed even after the activity's state is saved,
        // at the cost of it not being restored.
        transaction.commitAllowingStateLoss();

    }

    @Override
    public void onBackPressed() {

        Log.i("start-debug", "login activity onback");
        // finishAffinity closes this activity and those below it with the same affinity, so Back
        // leaves the app rather than returning to an earlier screen.
        this.finishAffinity();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is consumed, so one press submits once; the cast requires the root
        // fragment to be a LoginFragment.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                    // Enter submits the login form
                    LoginFragment loginFragment = (LoginFragment) this.getRootFragment();
                    loginFragment.onDone();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * finish comes first, then cleanUp schedules the delayed fragment removal.
     */
    private void finishLogin() {
        this.finish();
        this.cleanUp();
    }

    public static String getStaticTag() {
        return TAG;
    }

    /**
     * The key is TAG, the simple class name, in the "sharedPreferences" file; commit writes
     * synchronously.
     */
    public static void saveStatusFlagStatic(boolean flag) {
        SharedPreferences prefs = App.getInstance().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(TAG, flag);
        editor.commit();
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSyncFinished() {
        // Force UI thread
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishLogin();
            }
        });
    }

    @Override
    public void onItemReceived(SyncTask.Item item) {

    }

    @Override
    public void returnToHomeScreen() {
        ReplaceFragment.returnToHome(this);
    }

    public void setLoginUsername(String username) {
        Fragment fragment = this.getRootFragment();
        // The instanceof check makes this a no-op when the root is null or of another type.
        if (fragment instanceof LoginFragment) {
            LoginFragment loginFragment = (LoginFragment) fragment;
            loginFragment.setUsername(username);
        }

    }

    @Override
    public void cleanUp() {
        super.cleanUp();

        MasterFragment fragment = this.getRootFragment();
        if (fragment != null) {
            // The root fragment is removed 800 ms later rather than at once.
            fragment.removeDelayed(800L);
        }
    }

    @Override
    public View getContainerView() {
        // This finds the container made in create; it is null before setContentView runs.
        return this.findViewById(this.containerId);
    }
}
