package com.zalvovo.app.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.adapter.DataAdapter;
import com.zalvovo.app.adapter.PagerAdapterInterface;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.fragments.WebViewFragment;
import com.zalvovo.app.initialisation.AppConfiguration;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.persistance.model.actions.ActionInterface;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.push.Gcm;
import com.zalvovo.app.push.GcmIntentService;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.BitmapUtils;
import com.zalvovo.app.utils.Intent;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.ReplaceFragment;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MainFragmentActivity extends MasterFragmentActivity {

    /**
     * set to <code>true</code> when the activity is restarted
     */
    protected boolean setupInitialFragment = false;
    /**
     * indicate the necessity of replacing the current initial fragment
     */
    protected boolean resetInitialFragment = false;
    /**
     * the container where the fragments are displayed
     */
    private FrameLayout container;
    protected AppConfiguration appConfiguration;
    private String mainFragmentTag;

    private DrawerLayout drawerLayout;
    private ListView listViewLeft, listViewRight;
    private DataAdapter adapter;
    /**
     * instance of the main activity
     */
    private static MainFragmentActivity instance;
    /**
     * local orientation buffer
     */
    private static int orientation = -2;

    /**
     * @return the instance or <code>null</code> if not available
     */
    public static MainFragmentActivity getInstance() {
        return instance;
    }

    /**
     * Passing null to super keeps the support FragmentManager from restoring old fragments after
     * the process was killed, so setInitialFragment builds a fresh root. instance must be set
     * before onCreateExtended because checkOrientationChanged reads its resources.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Log.e(TAG, "forcing savedInstanceState of null if recreated after destruction because of memory shortage");
            super.onCreate(null);
            instance = this;
            onCreateExtended(null);
        } else {
            super.onCreate(savedInstanceState);
            instance = this;
            onCreateExtended(savedInstanceState);
        }
    }

    @SuppressLint({"NewApi", "InflateParams"})
    protected void onCreateExtended(Bundle savedInstanceState) {
        checkOrientationChanged();

        if (appConfiguration == null) {
            // A configuration already set before this point is kept. Otherwise it comes from App.
            appConfiguration = App.getAppConfiguration();
        }

        // force the overflow menu even on devices with a permanent menu key
        try {
            // sHasPermanentMenuKey is a private framework field. Any failure to read or write it
            // is swallowed, leaving the device's default menu behaviour.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // presumably, not relevant
        }

        // create blank fragmentActivity to place the fragments on
        drawerLayout = (DrawerLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_drawer_container, null);
        // Stays hidden until startActivityFlow finds no splash, terms or login screen pending.
        drawerLayout.setVisibility(View.GONE);
        // The container id is the target of every fragment transaction in this activity.
        container = (FrameLayout) drawerLayout.findViewById(R.id.mainContainer);
        container.setBackgroundColor(Color.WHITE);

        // setup sidebar
        setupSidebar();

        // apply background
        if (App.getInstance().getAppProperties() != null && App.getInstance().getAppProperties().background != null) {
            // A background drawable can carry its own padding, so padding is reset to zero
            // afterwards.
            App.applyBackground(container, App.getInstance().getAppProperties().background.getBackgroundWithAlpha());
            container.setPadding(0, 0, 0, 0);
        }

        // set the container as content
        setContentView(drawerLayout, Window.FEATURE_ACTION_BAR);

        // if savedInstanceState is null, set initial fragment
        setInitialFragment(savedInstanceState, false);

        // adding the title bars
        setupActionBar(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        setupInitialFragment = true;
    }

    /**
     * A tapped notification reaches the running instance here (CLEAR_TOP | SINGLE_TOP); onResume
     * reads its extras from getIntent().
     */
    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i("start-debug", "starting mainActivity");

        // handle the starting flow
        startActivityFlow();
    }

    @Override
    public void onResume() {
        // The title comes from the visible page inside a pager, while refresh goes to the outer
        // current fragment.
        super.onResume();

        // delete notification if notificationId is set and refresh data
        Bundle extras = this.getIntent().getExtras();
        if (extras != null && extras.containsKey("notificationId")) {
            GcmIntentService.clearAllNotifications(getApplicationContext());
        }

        // refresh the currently visible fragment before fragment lifecycle stuff starts
        MasterFragment currentFragment = getCurrentlyVisibleFragment();
        if (currentFragment != null) {
            setCustomTitle(currentFragment.getAbstractFrame());
        }

        currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.refresh();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs a reset deferred by resetInitialFragmentOnUi, once the POST_RESUMED state is
        // reached. The flag is cleared afterwards so it runs only once.
        if (resetInitialFragment) {
            resetInitialFragmentOnUi();
            resetInitialFragment = false;
        }
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();

        // fire onFragmentActive() at current fragment
        MasterFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onFragmentActive();
            currentFragment.onFragmentActiveDelayed();
        }
    }

    /**
     * Inactive callbacks run before super.onPause, while the fragment is still attached.
     */
    @Override
    public void onPause() {
        // fire onFragmentInactive() at current fragment
        MasterFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onFragmentInactive();
            fragment.onFragmentInactiveDelayed();
            fragment.setActive(true);
        }

        // do normal onPause
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Views and configuration are dropped here. Methods that do not check drawerLayout for
        // null must not run afterwards.
        drawerLayout = null;
        container = null;
        listViewLeft = null;
        listViewRight = null;
        adapter = null;
        appConfiguration = null;
        super.onDestroy();
    }

    /**
     * super.finish runs first. cleanUp then removes every non-root fragment, and the root is left
     * to the activity.
     */
    @Override
    public void finish() {
        // finish current activity before the cleanup
        super.finish();
        cleanUp();
    }

    @Override
    public void cleanUp() {
        // clean up subFragments before removing the content view container in order to avoid problems with the childFragmentManager
        List<MasterFragment> fragments = getFragments();
        for (MasterFragment childFragment : fragments) {
            if (!childFragment.isRootFragment()) {
                childFragment.remove();
            }
        }
    }

    /**
     * starts the flow of Activities if the appropriate settings are supplied through the appConfiguration.
     * If the settings have been displayed yet, the flow proceeds.
     */
    private void startActivityFlow() {
        // Each onStart launches at most one pending screen, in the order splash, terms, login. A
        // screen is skipped when it is not configured or when the flag stored under its tag in
        // "sharedPreferences" is true. Returning from that screen triggers onStart again, so the
        // chain advances one step per start. The drawer stays hidden, and GCM is not registered,
        // until no screen is pending or when appConfiguration is null.
        if (appConfiguration != null) {

            // start Splash screen if necessary and not started yet
            if ((appConfiguration.appProperties.splashScreen != null) && !getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getBoolean(SplashScreen.getStaticTag(), false)) {
                startActivity(Intent.newIntent(this, SplashScreen.class));
            }
            // start TermsAndConditions if necessary and not started yet
            else if ((appConfiguration.appProperties.termsAndConditions != null) && !getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getBoolean(new TermsAndConditions().getTag(), false)) {
                startActivity(Intent.newIntent(this, TermsAndConditions.class));
            }
            // start Login if necessary and not started yet
            else if ((appConfiguration.appProperties.login != null) && !getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getBoolean(LoginActivity.getStaticTag(), false)) {
                startActivity(Intent.newIntent(this, Reflection.getExtendedClass(this, LoginActivity.class)));
            } else {
                // show container
                drawerLayout.setVisibility(View.VISIBLE);
                // show the main view and continue flow
                // start GCM registration process
                registerGcm();
            }
        }
    }

    private void registerGcm() {
        new Gcm(this);
    }

    /**
     * creates and adds the initial fragment if there is no saved state and no current fragment.
     */
    protected void setInitialFragment(Bundle savedInstanceState, boolean addToBackstack) {
        // restore if savedInstance is not null or else add the rootView to the flow
        if (savedInstanceState == null) {
            // Nothing happens when state is being restored or a fragment is already current. With
            // more than one root child, the fragment is built from the whole configuration; with
            // exactly one, from that child. With no children, get(0) throws
            // IndexOutOfBoundsException.
            MasterFragment currentFragment = getCurrentFragment();

            // if null, create initial fragment
            if (currentFragment == null) {
                // get the right class - if there are more than 1 rootFrames fragment is MasterFragment if a single is set as root fragment, fragment should be this class
                if (appConfiguration.getChildren().size() > 1) {
                    currentFragment = MasterFragment.instantiate(getApplicationContext(), appConfiguration);
                } else {
                    currentFragment = MasterFragment.instantiate(getApplicationContext(), appConfiguration.getChildren().get(0));
                }

                // init
                mainFragmentTag = currentFragment.getFragmentTag();
                currentFragment.fragmentTag = mainFragmentTag;
                currentFragment.setRootFragment(true);
                // Activation callbacks fire before the transaction is committed, so the fragment
                // is not yet attached at this point.
                currentFragment.onFragmentActive();
                currentFragment.onFragmentActiveDelayed();

                // add to activity
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag(currentFragment.getFragmentTag()) == null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // commitAllowingStateLoss lets this run from onBackPressed even after the
                    // state has been saved.
                    transaction.replace(container.getId(), currentFragment, mainFragmentTag).commitAllowingStateLoss();
                } else {
                    fragmentManager.beginTransaction().replace(container.getId(), currentFragment, mainFragmentTag).commitAllowingStateLoss();
                }
            }
        }
    }

    public static void resetInitialFragment() {
        if (instance != null) {
            instance.resetInitialFragmentOnUi();
        }
    }

    /**
     * Before POST_RESUMED the replacement is only flagged, and onPostResume runs it once.
     * Otherwise the old root gives up its root flag, the configuration is reloaded, and the new
     * root is added on top. The old root is removed 800 ms later, so both exist briefly.
     */
    private void resetInitialFragmentOnUi() {
        // if activity is not yet on post resume, delay it
        ActivityState state = getState();
        CustomLog.v("qwertz", "state = " + state.getStateAsInt());
        if (state.getStateAsInt() < ActivityState.POST_RESUMED.getStateAsInt()) {
            resetInitialFragment = true;
        } else {
            // replace current fragment on the ui thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // detach the current root fragment
                    MasterFragment currentFragment = getRootFragment();
                    currentFragment.setRootFragment(false);

                    // init configuration from new
                    App.getInstance().initAppConfiguration();
                    appConfiguration = App.getAppConfiguration();

                    // apply ui
                    setupActionBar(null);

                    // create new instance for replacement
                    MasterFragment newFragment;
                    if (appConfiguration.getChildren().size() > 1) {
                        newFragment = MasterFragment.instantiate(getApplicationContext(), appConfiguration);
                    } else {
                        newFragment = MasterFragment.instantiate(getApplicationContext(), appConfiguration.getChildren().get(0));
                    }

                    // init
                    mainFragmentTag = newFragment.getFragmentTag();
                    newFragment.fragmentTag = mainFragmentTag;
                    newFragment.setRootFragment(true);

                    // replace
                    ReplaceFragment.replaceFragment(currentFragment, newFragment, ReplaceFragment.Operation.ADD, MainFragmentActivity.this);
                    ReplaceFragment.changeActiveFragmentListener(currentFragment, newFragment);

                    // schedule removal of old fragment after 800 milliseconds
                    currentFragment.removeDelayed(800);

                    supportInvalidateOptionsMenu();
                }
            });
        }
    }

    /**
     * validates if arguments are not <code>null</code> for replace fragment interface methods.
     * A missing activity is only logged.
     *
     * @param currentFragment <code>{@link MasterFragment}</code>
     * @param newFragment     <code>{@link MasterFragment}</code>
     * @param activity        <code>{@link FragmentActivity}</code>
     *
     * @return <code>true</code> if both fragments are not <code>null</code> else <code>false</code>
     */
    private boolean checkArguments(MasterFragment currentFragment, MasterFragment newFragment, FragmentActivity activity) {
        // Only the first null fragment is logged. A null activity is logged but still counts as
        // success.
        boolean success = false;

        if (currentFragment == null) {
            CustomLog.i(TAG, "currentFragment is null.");
        } else if (newFragment == null) {
            CustomLog.i(TAG, "newFragment is null.");
        } else {
            if (activity == null) {
                CustomLog.i(TAG, "activity is null.");
            }
            success = true;
        }

        return success;
    }

    public void replaceFragment(MasterFragment currentFragment, MasterFragment newFragment) {
        replaceFragment(currentFragment, newFragment, null);
    }

    /**
     * checkArguments only logs, so null arguments are still passed on to ReplaceFragment.put.
     */
    public void replaceFragment(MasterFragment currentFragment, MasterFragment newFragment, PagerAdapterInterface.AnimationType animation) {
        // replace fragment
        checkArguments(currentFragment, newFragment, this);
        ReplaceFragment.put(currentFragment, newFragment, this);
    }

    public static void returnToHomeScreenStatic() {
        if (instance != null) {
            instance.returnToHomeScreen();
        }
    }

    /**
     * return to the home screen
     */
    @Override
    public void returnToHomeScreen() {
        ReplaceFragment.returnToHome(this);
    }

    @Override
    public void onBackPressed() {
        onBackPressed(PagerAdapterInterface.AnimationType.RIGHT_SHIFT, true);
        // update initial fragment if necessary
        setInitialFragment(null, true);
    }

    /**
     * handles the back navigation through {@link ReplaceFragment}.
     *
     * @param animation  the animation of the fragment animators
     * @param enableExit currently unused
     */
    private void onBackPressed(PagerAdapterInterface.AnimationType animation, boolean enableExit) {
        ReplaceFragment.back(this);
    }

    /**
     * A non-pager fragment delegates to its nearest pager parent, and currentFragment must not be
     * null. Returns true only when the pager yields a target not flagged addToBackStack. No pager
     * parent means false.
     */
    public boolean canGoBack(MasterFragment currentFragment, PagerAdapterInterface.AnimationType animation) {
        // if we are not in a ViewPager check if going back finds the next ViewPager and go back there
        if (!(currentFragment instanceof ViewPagerFragment)) {
            currentFragment = currentFragment.getViewPagerFragmentParent();
        }

        // if the fragment is a ViewPagerFragment let it handle the request
        if (currentFragment instanceof ViewPagerFragment) {
            MasterFragment masterFragment = ((ViewPagerFragment) currentFragment).goBackTo(animation);
            // if the ViewPagerFragment has no previous fragment on the stack there is no point in continuing
            if (masterFragment == null || masterFragment.addToBackStack) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Despite its name, this navigates: a WebViewFragment with history goes back one page and the
     * event counts as handled. Every other fragment returns false.
     */
    public static boolean canGoBack(MasterFragment currentFragment) {
        boolean handled = false;
        // when current fragment is WebViewFragment let it handle the backpressed event
        if (currentFragment instanceof WebViewFragment) {
            if (((WebViewFragment) currentFragment).canGoBack()) {
                ((WebViewFragment) currentFragment).goBack();
                handled = true;
            }
        }

        return handled;
    }

    /**
     * The base version leaves the title unchanged and returns false.
     */
    public boolean setCustomTitle(AbstractFrame fragmentParentInstance) {
        return false;
    }

    @SuppressLint("NewApi")
    private void setContentView(ViewGroup viewLayout, int windowFeature) {
        switch (windowFeature) {
            case Window.FEATURE_NO_TITLE:
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(viewLayout);
                break;
            case Window.FEATURE_ACTION_BAR:
                // The progress request only records whether it was granted. Content is set only if
                // the action bar feature is granted.
                if (supportRequestWindowFeature(Window.FEATURE_PROGRESS)) {
                    featureProgressEnabled = true;
                }
                if (supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)) {
                    setContentView(viewLayout);
                }
            default:
                break;
        }
    }

    @Override
    public View getContainerView() {
        return container;
    }

    /**
     * refresh all fragments from any other thread
     *
     * @param clearBuffers currently unused
     */
    public static void refresh(boolean clearBuffers) {
        if (instance != null) {
            instance.refreshState(clearBuffers);
        }
    }

    private void refreshState(boolean clearBuffers) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<MasterFragment> fragments = getFragments();
                for (MasterFragment fragment : fragments) {
                    fragment.refresh();
                }
            }
        });
    }

    /**
     * refresh the badge from any other thread
     */
    public static void refreshBadge() {
        if (instance != null) {
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<MasterFragment> fragments = instance.getFragments();
                    for (MasterFragment fragment : fragments) {
                        fragment.refreshBadge();
                    }
                }
            });
        }
    }

    /**
     * Unwraps only one pager level, and returns null when there is no activity.
     */
    private static MasterFragment getCurrentlyVisibleFragment() {
        if (instance == null) {
            return null;
        } else {
            MasterFragment currentFragment = instance.getCurrentFragment();
            if (currentFragment instanceof ViewPagerFragment) {
                currentFragment = ((ViewPagerFragment) currentFragment).getCurrentlyVisibleFragment();
            }

            return currentFragment;
        }
    }

    public static MasterFragment findFragmentByTag(AbstractFrame frame) {
        return (instance == null) ? null : findFragmentByTag(frame, instance.getSupportFragmentManager());
    }

    /**
     * Fragments are looked up by the frame's toString() as tag. A fragment under that tag that is
     * not a MasterFragment throws ClassCastException.
     */
    public static MasterFragment findFragmentByTag(AbstractFrame frame, FragmentManager fragmentManager) {
        // return null if fragmentManager or frame is null
        if (frame == null || fragmentManager == null) {
            return null;
        } else {
            return (MasterFragment) fragmentManager.findFragmentByTag(frame.toString());
        }
    }

    /**
     * @return application's root canvas or <code>null</code> if not available
     */
    public Canvas getRootCanvas() {
        // getRootFragment must not return null. If the root frame's canvas is not a Canvas, a
        // pager with a valid position returns the canvas of page 0, whatever page is shown.
        // Otherwise the fragment is searched for a Canvas frame, which may give null.
        MasterFragment currentFragment = getRootFragment();
        AbstractFrame currentAbstractFrame = currentFragment.getAbstractFrame();
        if (currentAbstractFrame == null) {
            return null;
        } else {
            Object parent = currentAbstractFrame.getRootCanvas();
            if (!(parent instanceof Canvas)) {
                if (currentFragment instanceof ViewPagerFragment) {
                    int currentPosition = ((ViewPagerFragment) currentFragment).getCurrentPosition();
                    if (currentPosition >= 0) {
                        return ((ViewPagerFragment) currentFragment).getCanvas(0);
                    }
                }
                parent = currentFragment.getAbstractFrameOfInstance(Canvas.class);
            }
            return (Canvas) parent;
        }
    }

    /**
     * -2 marks "not read yet", since Configuration orientation values are never negative. The
     * value is static, so it outlives a recreated activity and returns true only when orientation
     * differs from the previous creation.
     */
    private static boolean checkOrientationChanged() {
        if (orientation == -2) {
            // initialise
            orientation = instance.getResources().getConfiguration().orientation;
        } else if (orientation != instance.getResources().getConfiguration().orientation) {
            orientation = instance.getResources().getConfiguration().orientation;
            return true;
        }

        return false;
    }

    /**
     * Reflects the orientation recorded at the last activity creation, not the live configuration.
     */
    public static boolean isPortaitMode() {
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    // sidebar stuff
    //----------------------------------------------------------------------------------------------

    public void clearSideActions() {
        if (adapter != null) {
            adapter.clear();
        }
    }

    /**
     * prepares the sidebar to be shown by setting the predefined data and allowing the sidebar to be opened.
     *
     * @return <code>true</code> if sidebar should be displayed for the current frame, otherwise <code>false</code>
     */
    @SuppressLint("RtlHardcoded")
    public boolean prepareSideActions(AbstractFrame frameChild) {
        // Clearing first keeps entries from the previous frame out of the new sidebar. Both lists
        // share one adapter, so the entries appear on both sides, and the lock modes decide which
        // side can open. A frame that is not a Frame or has no side locks both drawers closed.
        // drawerLayout must still exist, so this must not be called after onDestroy.
        boolean enableSidebar;

        // prepare Params always before adding any entries
        clearSideActions();

        if (frameChild instanceof Frame && ((Frame) frameChild).side != null) {
            // decide the side of sidebar and define if it should be enabled
            switch (((Frame) frameChild).side.location) {
                case LEFT:
                    // enable left
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
                    break;
                case RIGHT:
                    // enable right
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
                    break;
                default:
                    // enable both
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    break;
            }

            // apply modifications
            ((Frame) frameChild).side.applyProperies(listViewLeft);
            ((Frame) frameChild).side.applyProperies(listViewRight);

            enableSidebar = true;
        } else {
            // disable sidebar
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            enableSidebar = false;
        }

        return enableSidebar;
    }

    /**
     * add data to sidebar.
     */
    public void addSideAction(ActionInterface data) {
        if (adapter != null) {
            adapter.add(data);
        }
    }

    @SuppressLint("RtlHardcoded")
    public void openSideActions(AbstractFrame frameChild) {
        if (drawerLayout != null && frameChild != null) {
            // The cast and the side field are unchecked, so frameChild must be a Frame with a
            // side. Any location other than RIGHT opens the left drawer.
            switch (((Frame) frameChild).side.location) {
                case LEFT:
                default:
                    drawerLayout.openDrawer(Gravity.LEFT);
                    break;
                case RIGHT:
                    drawerLayout.openDrawer(Gravity.RIGHT);
                    break;
            }
        }
    }

    public void closeSideActions() {
        drawerLayout.closeDrawers();
    }

    @SuppressLint("RtlHardcoded")
    public boolean sideActionsOpen() {
        if (drawerLayout != null && (drawerLayout.isDrawerOpen(Gravity.LEFT) || drawerLayout.isDrawerOpen(Gravity.RIGHT))) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("RtlHardcoded")
    private void setupSidebar() {
        // Any exception is only logged. The sidebar is then left partly built, and a null adapter
        // makes clearSideActions and addSideAction do nothing.
        try {
            // init subject fragmentDataAdapter
            adapter = Reflection.newInstance(getApplicationContext(), DataAdapter.class,
                    new Class[]{Context.class, int.class}, new Object[]{getApplicationContext(), R.layout.listview_drawer_item});

            // set itemClickListener
            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // execute actionInterfaces
                    Object object = parent.getItemAtPosition(position);
                    // Non-action items and a missing visible fragment are ignored, but the drawers
                    // close after every click.
                    if (object instanceof ActionInterface) {
                        MasterFragment currentFragment = getCurrentlyVisibleFragment();
                        if (currentFragment != null) {
                            ((ActionInterface) object).execute(currentFragment, currentFragment.getAbstractFrame());
                        }
                    }

                    closeSideActions();
                }
            };

            // left ListView
            listViewLeft = initListView(Gravity.LEFT);
            drawerLayout.addView(listViewLeft);
            listViewLeft.setAdapter(adapter);
            listViewLeft.setOnItemClickListener(onItemClickListener);

            // right ListView
            listViewRight = initListView(Gravity.RIGHT);
            drawerLayout.addView(listViewRight);
            listViewRight.setAdapter(adapter);
            listViewRight.setOnItemClickListener(onItemClickListener);
        } catch (Exception e) {
            CustomLog.e(TAG, e, Thread.currentThread());
        }
    }

    @SuppressLint("NewApi")
    private static ListView initListView(int gravity) {
        ListView view = new ListView(App.getInstance());
        view.setId(App.generateViewId());
        // The gravity in DrawerLayout.LayoutParams is what makes DrawerLayout treat this list as a
        // drawer on that side.
        view.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity));
        // Top padding of 50 dp keeps the first entries clear of the top edge.
        view.setPadding(0, App.densitised(50.0F), 0, 0);
        if (App.availableInAPI(Build.VERSION_CODES.GINGERBREAD)) {
            view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        return view;
    }

    // sidebar end
    //----------------------------------------------------------------------------------------------

    /**
     * @return the name of the week folder belonging to <code>tab</code>, e.g. "3. - 9. March"
     * (the month of the first day is added if it differs), prefixed with the root directory if
     * <code>absolutePath</code> is <code>true</code>
     */
    public String getPathForTab(Folder tab, boolean absolutePath) {
        return getPathForTab(tab, absolutePath, null);
    }

    public String getPathForTab(Folder tab, boolean absolutePath, Locale locale) {
        // return null if appConfiguration is null
        if (appConfiguration == null) {
            CustomLog.e(TAG, "AppConfiguration = null");
            return null;
        }

        // defining the pathArray
        File file = new File(SystemInfo.getRootUrl() + tab.paths.get(0));

        // create folder if not exists
        if (!file.exists())
            file.mkdirs();

        String name = null;
        {
            int count = appConfiguration.getChildren().size();
            int index = appConfiguration.getChildren().indexOf(tab);

            if (locale == null) {
                locale = Locale.ENGLISH;
            }

            Calendar date = Calendar.getInstance(locale);

            // setting the right date: the Monday of the tab's week (a Sunday is the week's last day)
            date.add(Calendar.DAY_OF_MONTH, -((((count - 1) - index) * 7) + (date.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY ? date.get(Calendar.DAY_OF_WEEK) - 2 : date.get(Calendar.DAY_OF_WEEK) + 5)));

            // from
            String from = date.get(Calendar.DAY_OF_MONTH) + ".";
            // Month names come from the locale, which defaults to English. The start month is only
            // shown when it differs from the end month, e.g. "27. February - 5. March".
            String monthFrom = String.format(locale, "%tB", date);

            // till
            date.add(Calendar.DAY_OF_MONTH, 6);
            String monthTill = String.format(locale, "%tB", date);
            String till = date.get(Calendar.DAY_OF_MONTH) + ". " + monthTill;

            if (!monthFrom.equals(monthTill)) {
                from = from + " " + monthFrom;
            }

            // Log
            System.out.println("Foldername: " + from + " - " + till);

            // setting the names for the folders
            name = from + " - " + till;

            // create the week directory
            new File(file + File.separator + name).mkdirs();
        }

        // path to return
        String path = null;
        if (absolutePath) {
            path = file + File.separator + name;
        } else {
            path = name;
        }

        return path;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CustomLog.e(TAG, "###################################################################");
        CustomLog.e(TAG, "LOW MEMORY");
        CustomLog.e(TAG, "###################################################################");
        BitmapUtils.clear();
    }
}
