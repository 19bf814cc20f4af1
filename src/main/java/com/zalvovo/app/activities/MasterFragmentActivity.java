package com.zalvovo.app.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovo.app.App;
import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.initialisation.AppProperties;
import com.zalvovo.app.initialisation.Titlebar;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.views.ItalicTextView;
import com.zalvovo.app.views.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstact Activity with base implementations to jump between fragments as well as customising the action bar and other common logic.
 */
public abstract class MasterFragmentActivity extends ActionBarActivity
{
    //-- Static members
    private static int actionBarHeight;
    
    //-- Public members
    public enum ActivityState
    {
        /**
         * The numbers follow lifecycle order, and inForeground compares against PAUSED, so a new
         * state must be numbered by where it falls in that order.
         */
        CREATED(0), RESTARTED(1), STARTED(2), RESUMED(3), POST_RESUMED(4), PAUSED(5), STOPPED(6), DESTROYED(7);
        private int stateAsInt;
    
        private ActivityState(int stateAsInt)
        {
            this.stateAsInt = stateAsInt;
        }
    
        public int getStateAsInt()
        {
            return stateAsInt;
        }
        
        /** @return True if this state occurs before the PAUSED state. All of which mean the activity is in the foreground: CREATED, RESTARTED, STARTED, RESUMED, POST_RESUMED */ 
        public boolean inForeground()
        {
            return stateAsInt < PAUSED.stateAsInt;
        }
    }
    
    /**
     * This is the runtime subclass's simple name, for example "SplashScreen", so each subclass
     * logs under its own name and saveStatusFlag stores under its own key.
     */
    public final String TAG = this.getClass().getSimpleName();
    
    //-- Private members
    private static boolean doubleBackToExitPressedOnce;
    private ActivityState state;
    private boolean isStatusBarVisible = true; 
    /** Cached view that represents the action bar container. */
    private View actionBarView;
    
    //-- Protected members
    /** Used to make the action bar transparent (e.g. over an image) for a transparent titlebar design */
    protected boolean isActionBarTransparent = false;
    protected boolean featureProgressEnabled = false;

    //--
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate so the action bar and window decor are built
        // with it.
        setTheme(R.style.CustomActionBarTheme);
        super.onCreate(savedInstanceState);
        // Every lifecycle callback records its state after calling super, so getState reports the
        // last callback that completed.
        state = ActivityState.CREATED;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        state = ActivityState.RESTARTED;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        state = ActivityState.STARTED;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        state = ActivityState.RESUMED;
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        state = ActivityState.POST_RESUMED;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        state = ActivityState.PAUSED;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        state = ActivityState.STOPPED;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        state = ActivityState.DESTROYED;
    }
    
    @Override
    public void finish()
    {
        super.finish();
        // The exit animation is set after super.finish(), where the platform expects
        // overridePendingTransition to be called.
        this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    /**
     * Writes to the "sharedPreferences" file under this activity's TAG, so each subclass keeps its
     * own key. commit() writes synchronously on the calling thread.
     */
    protected void saveStatusFlag(boolean flag)
    {
        SharedPreferences settings = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(TAG, flag);
        editor.commit(); 
    }

    public ActivityState getState()
    {
        return state;
    }
    
    public String getTag()
    {
        return TAG;
    }
    
    public abstract void returnToHomeScreen();

    @Override
    public void onBackPressed()
    {
        // Called from onKeyDown() when the current fragment doesn't handle the back button. Does nothing by default; override to alter the 'back button' action.
    }

    /** Call from onBackPressed method in subclass */
    protected boolean returnToHomeOnDoubleBackClick(boolean enableExit)
    {
    	// When exit is disabled, a pending first press is left as it is.
    	if (!enableExit)
    	{
    		return false;
    	}
    	
        // Check if this is being called in quick succession (click twice quickly to exit)
        if (doubleBackToExitPressedOnce)
        {
            returnToHomeScreen();
            return true;
        }
    
        // The flag is static, so it is shared by every instance of every subclass, not just this
        // activity.
        this.doubleBackToExitPressedOnce = true;
        
        // new Handler() binds to the calling thread's looper, so this must run on a looper thread
        // such as the UI thread. A second press within 2000 ms goes home; a later press starts a
        // new window.
        new Handler().postDelayed(new Runnable() 
        {
	    	@Override
	    	public void run() 
	    	{
	    		doubleBackToExitPressedOnce = false;
	    	}
        }, 2000);
        
        // Only the second press inside the window returns true.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Up/home goes home rather than back. Other items return false so subclasses or fragments
        // can handle them.
        if (itemId == android.R.id.home)
        {
            this.returnToHomeScreen();
            return true;
        }
        return false;
    }
    
    public static void makeToast(int resource, int duration, MasterFragmentActivity activity)
    {
        makeToast(App.getStringResource(resource), duration, activity);
    }
    
    /**
     * A null activity drops the message without error.
     */
    public static void makeToast(String message, int duration, MasterFragmentActivity activity)
    {
        if (activity != null)
        {
            activity.runToastOnUi(message, duration);
        }
    }
    
    public void makeToast(int resource, int duration)
    {
        makeToast(App.getStringResource(resource), duration);
    }
    
    public void makeToast(String message, int duration)
    {
        runToastOnUi(message, duration);
    }
    
    public static void makeToastDebug(int resource, int duration, MasterFragmentActivity activity)
    {
        makeToastDebug(App.getStringResource(resource), duration, activity);
    }
    
    public static void makeToastDebug(String message, int duration, MasterFragmentActivity activity)
    {
        if (activity != null)
        {
            activity.makeToastDebug(message, duration);
        }
    }
    
    /**
     * Shown only when App.isDebugging() is true, and then under the same resumed-only rule as
     * makeToast.
     */
    public void makeToastDebug(String message, int duration)
    {
        if (App.isDebugging())
        {
            makeToast(message, duration);
        }
    }
    
    /** Shows the toast only while the activity is resumed */
    private void runToastOnUi(final String message, final int duration)
    {
        // Messages requested in any other state are dropped, not queued, so a toast sent while
        // paused never appears.
        if (getState() != ActivityState.RESUMED && getState() != ActivityState.POST_RESUMED)
        {
            return;
        }
        
        // The state check runs on the caller's thread; only the toast itself is posted to the UI
        // thread, so worker threads can call this.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(MasterFragmentActivity.this, message, duration).show();
            }
        });
    }
    
    public static void returnToHomeScreen(MasterFragmentActivity activity)
    {
        if (activity != null)
        {
            activity.returnToHomeScreen();
        }
    }
    
    /** @param percentageTransparent 1.0f is opaque and 0.0f is fully transparent */
    public void setActionBarBackgroundTransparent(final float percentageTransparent)
    {
        // Work is done only when switching between exactly 1.0f and any other value. After 0.5f, a
        // call with 0.3f is ignored and its alpha is not applied.
        if (isActionBarTransparent != (percentageTransparent != 1.0f))
        {
            isActionBarTransparent = percentageTransparent != 1.0f;
            
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Container View needs to be margined down to allow the page contents to start below the action bar.
                    View mainContainer = getContainerView();
                    if (mainContainer != null)
                    {
                        int actionBarHeightInt = getActionBarHeight();
                        int statusBarHeightInt = getStatusBarHeight();
                        // For example, a 56 px action bar plus a 24 px status bar gives 80 px when
                        // the status bar takes space.
                        int height = actionBarHeightInt + (isStatusBarTakingSpace() ? statusBarHeightInt : 0);
                        // A transparent bar lets content start at the top, under the bar. An
                        // opaque bar pushes it down by the full height.
                        int offset = percentageTransparent != 1.0f ? 0 : height;
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainContainer.getLayoutParams();
                        // The params object is changed in place; the margin applies when the
                        // container is next laid out.
                        params.topMargin = offset;
                    }
                    
                    ViewUtils.animateAlpha(getActionBarView(), percentageTransparent);
                }
            });
        }
    }

    public boolean isActionBarTransparent()
    {
        return isActionBarTransparent;
    }

    /**
     * Returns null when there is no support action bar. Otherwise sets options, background, logo,
     * title view and, on Lollipop, the status bar colour.
     */
    protected ActionBar setupActionBar(String pageTitle)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
        {
            return null;
        }
        
        setActionBarOptions(actionBar);

        // With no title bar configured, an empty one gives the default font size, style and colour.
        Titlebar titlebar = AppProperties.titlebar != null ? AppProperties.titlebar : new Titlebar(null);
        if (titlebar != null)
        {
            if (titlebar.background != null)
            {
                // Set the colour of action bar
                actionBar.setBackgroundDrawable(titlebar.background.getBackgroundWithAlpha());
            }

            // Logo should be displayed after the background is set so it appears on top.
            BitmapDrawable logo = App.getDrawableResource(titlebar.logoPath);
            if (logo != null)
            {
                actionBar.setLogo(logo);
                actionBar.setDisplayUseLogoEnabled(true);
            }
        }

        // The title view is created only once per action bar. Later calls keep the existing view
        // and its text, so titles change through setActionBarTitle.
        if (actionBar.getCustomView() == null)
        {
            // Create the title view and set the title
            TextView title = createTitleView(titlebar);
            title.setText(App.getStringResource(pageTitle));
            title.setEllipsize(TextUtils.TruncateAt.END);
            
            int fontColor = titlebar.getFontColor();
            title.setTextColor(fontColor);
            
            ActionBar.LayoutParams paramsTitle = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
    
            // Left align the page title
            title.setGravity(Gravity.LEFT);
            title.setPadding(0, 0, getActionBarHeight(), 0); // make the height of the actionbar space wide on the right hand side to prevent the text going behind the menu
            actionBar.setCustomView(title, paramsTitle);
        }

        // This replaces the drawable set above, so the bar always ends with the solid first
        // colour. Without a configured background, the bar and status bar keep the theme's.
        if (titlebar.background != null)
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(titlebar.background.getFirstColor()));
        }
        if (titlebar.background != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) 
        {
        	Window window = getWindow();
		  	// The translucent flag must be cleared and system bar backgrounds enabled for
		  	// setStatusBarColor to take effect.
		  	window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		  	window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		  	// Equal first and second colours mean no separate status bar colour is configured, so
		  	// one is derived from the first.
		  	if (titlebar.background.getSecondColor() == titlebar.background.getFirstColor())
		  	{
		  		// Derive a shade of the first colour for the status bar
		  		try
		  		{
			  		// The first colour shifted by -0.1f luminance, then made fully opaque with
			  		// 1.00f.
			  		int newColor = ColorUtils.colorFrom(ColorUtils.colorLuminance(ColorUtils.colorFrom(titlebar.background.getFirstColor()), -0.1f), 1.00f);
			  		window.setStatusBarColor(newColor);
		  		}
		  		catch(Exception e)
		  		{
		  			// If the derivation throws, the second colour is used, which here equals the
		  			// first.
		  			Log.e(TAG, e.toString(), e);
		  			window.setStatusBarColor(titlebar.background.getSecondColor());
		  		}
		  	}
		  	else
		  	{
		  		window.setStatusBarColor(titlebar.background.getSecondColor());
		  	}
		}
        actionBar.show(); // show the action bar
        
        return actionBar;
    }

    /** Sets the option for the actionBar after it is created
     * @param actionBar
     */
    protected void setActionBarOptions(ActionBar actionBar) {
    	// Showing the custom view must stay enabled, or the title view from setupActionBar is not
    	// displayed.
    	actionBar.setDisplayHomeAsUpEnabled(false);
        
        // Used to display the logo and custom view (stylish title etc.)
        actionBar.setDisplayShowCustomEnabled(true);
		
        if (featureProgressEnabled)
        {
            setSupportProgressBarIndeterminate(false);
        }
    }

    /**
     * Create the text view for the title to display in the action bar
     *
     * @return the title view
     */
    protected TextView createTitleView(Titlebar titlebar) {
    	// Built with the application context, so the view is styled by the application theme
    	// rather than this activity's.
    	TextView title = new ItalicTextView(getApplicationContext());
        
        // setActionBarTitle finds the view again through this tag.
        title.setTag("title");

        // Apply the custom font
        if (titlebar.font != null)
        {
            titlebar.font.applyProperies(title);
        }
        
        // The configured size is taken as dp.
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titlebar.getFontSize());
        return title;
	}

	public boolean isFeatureIndeterminateProgressEnabled()
    {
        return featureProgressEnabled;
    }
    
    /**
     * Get the height of the action bar view (in pixels not dp)
     *
     * @return the action bar height
     */
    public int getActionBarHeight() {
        // Cached in a static field shared by all activities. 0 means not yet resolved; if the
        // attribute does not resolve it stays 0 and is retried on the next call.
        if (actionBarHeight <= 0) {
            // The ActionBar size is based on theme (i.e. style). Save time by remembering the height rather than calculating it each time.
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                int value = tv.data;
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Scales by display density; for example, 56dp at density 2.0 gives 112 px.
                actionBarHeight = TypedValue.complexToDimensionPixelSize(value, metrics);
            }
        }
        return actionBarHeight;
    }
    
    /** @return The view that represents the action bar */
    public View getActionBarView()
    {
        if (actionBarView != null)
        {
            return actionBarView;
        }
        
        int actionBarResourceId;
    
        // Below Honeycomb the container id is looked up through the app's own resources; from
        // Honeycomb on, it is appcompat's container, also in the app's own resources.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            getResources().getIdentifier("abs__action_bar_container", "id", getPackageName());
            actionBarResourceId = App.getIdentifier("abs__action_bar_container", App.ResourceType.ID);
        }
        else
        {
            actionBarResourceId = App.getIdentifier("action_bar_container", App.ResourceType.ID);
        }
    
        // An id of 0 means the name is unknown. Then null is returned, nothing is cached, and the
        // lookup repeats on the next call.
        if (actionBarResourceId > 0)
        {
            actionBarView = findViewById(actionBarResourceId); // actionBarView is cached once acquired
        }
    
        return actionBarView;
    }

    public int getStatusBarHeight()
    {
        int result = 0;
        
        // Stays 0 when the platform defines no status_bar_height dimension.
        int resId = App.getIdentifier("status_bar_height", App.ResourceType.DIMEN, "android");
        if (resId > 0) {
            result = getResources().getDimensionPixelSize(resId);
        }
        return result;
    }
    
    /** @return The status bar height on Lollipop and above, otherwise 0 */
    public int getStatusBarHeightCompat()
    {
        return App.availableInAPI(Build.VERSION_CODES.LOLLIPOP) ? getStatusBarHeight() : 0;
    }
    
    /** Sets the status bar to invisible or visible. */
    public void setStatusBarVisibility(final boolean setInvisible)
    {
        // Equal values mean a change is needed. For example, visible (true) with setInvisible true
        // hides the bar; other combinations do nothing.
        if (isStatusBarVisible == setInvisible)
        {
            // Change it
            isStatusBarVisible = !setInvisible;
            
            runOnUiThread(new Runnable()
            {
                @Override
                @SuppressLint({"NewApi", "InlinedApi"})
                public void run()
                {
                    // Hide/show the status bar
                    if (setInvisible)
                    {
                        // The opposing flag is cleared first so both are never set together.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    else
                    {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    }
                }
            });
        }
    }
    
    public boolean isStatusBarVisible()
    {
        return isStatusBarVisible;
    }
    
    /** Fades the action bar between opaque and half transparent. Android 3.0+ only. */
    protected void fadeActionBarBackground(boolean setTransparent)
    {
        if (App.availableInAPI(Build.VERSION_CODES.HONEYCOMB))
        {
            View actionBar = getActionBarView();
            if (actionBar != null)
            {
                // true fades 1.0f to 0.5f over 1500 ms, false fades 0.5f to 1.0f. setFillAfter
                // keeps the final alpha after the animation ends.
                float from = setTransparent ? 1.0f : 0.5f;
                float to = !setTransparent ? 1.0f : 0.5f;
                AlphaAnimation aa = new AlphaAnimation(from, to);
                aa.setDuration(1500);
                aa.setFillAfter(true);
                actionBar.startAnimation(aa);
            }
        }
    }

    /** Checks whether the action bar sits inside the system ActionBarOverlayLayout.
     * @return True if the status bar is taking up space, False if it overlays the layout */
    public boolean isStatusBarTakingSpace()
    {
        View actionBarView = getActionBarView();
        // Compared by class name because the class is internal to the platform. Without an action
        // bar view (e.g. a screen without title) the status bar counts as overlaying.
        return actionBarView != null && "com.android.internal.widget.ActionBarOverlayLayout".equals(actionBarView.getParent().getClass().getName());
    }
    
    public void setActionBarTitle(String pageTitle)
    {
        ActionBar actionBar = getSupportActionBar();
    
        if (actionBar == null)
        {
            CustomLog.e(TAG, "Unable to set title. actionBar is null");
            return;
        }
    
        View customView = actionBar.getCustomView();
        if (customView == null)
        {
            CustomLog.e(TAG, "Unable to set title. customView is null");
            return;
        }
    
        // Finds the view by the tag set in createTitleView. The cast requires it to be an
        // ItalicTextView, as createTitleView creates it.
        ItalicTextView titleView = actionBar != null ? (ItalicTextView) customView.findViewWithTag("title") : null;
        if (titleView == null)
        {
            CustomLog.e(TAG, "Unable to set title. titleView is null");
            return;
        }
    
        // If the title is italic, add a space after it so the last italic letter isn't cut off.
        pageTitle = (titleView.isItalic() && pageTitle != null) ? pageTitle + " " : pageTitle;
        
        setTitle(titleView, pageTitle);
    }
    
    private void setTitle(TextView title, String pageTitle)
    {
        if (title != null)
        {
            // A null title clears the text.
            title.setText(pageTitle != null ? App.getStringResource(pageTitle) : null);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //by default if all the MasterFragments will return false on backPressed, wont be any change on the default android behavior
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
            // Back goes first to the active fragment. onBackPressed runs only if there is none or
            // it returns false.
            MasterFragment fragment = getCurrentFragment();
            if (fragment == null || !fragment.onBackPressed()) {
                onBackPressed();
            }
        }
        else
        {
            CustomLog.i(TAG, "onKeyDown called()");
            return super.onKeyDown(keyCode, event);
        }
        // Back is always consumed here, so the activity finishes on back only if onBackPressed
        // does so itself.
        return true;
    }
    
    @Override
    public void supportInvalidateOptionsMenu()
    {
        super.supportInvalidateOptionsMenu();
    }

    /** Call this from the subclass whenever this
     * activity needs to be restarted from scratch.
     * Schedules the main activity to start and exits the process.
     */
    public void restart()
    {
        Intent mStartActivity = com.zalvovo.app.utils.Intent.newIntent(this, MainFragmentActivity.class);
        // A new request code on each call, so the pending intent does not match an earlier
        // restart's.
        int mPendingIntentId = App.generateViewId();
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity,PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 100 ms later and relaunches MainFragmentActivity after System.exit(0)
        // has ended this process. RTC does not wake the device.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }
    
    public List<MasterFragment> getFragments()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        
        List<Fragment> fragmentsList = fragmentManager.getFragments();
        
        List<MasterFragment> fragments;
        
        // A null list from the fragment manager yields an empty list.
        if (fragmentsList == null)
        {
            fragments = new ArrayList<MasterFragment>();
        }
        else
        {
            fragments = new ArrayList<MasterFragment>();
            for (Fragment fragment : fragmentsList) 
            {
                if (fragment instanceof MasterFragment) 
                {
                    fragments.add((MasterFragment) fragment);
                }
            }
        }
        
        return fragments;
    }
    
    
    public MasterFragment getRootFragment()
    {
        // Walks the fragment manager's order; the first root fragment wins, and null means none.
        for (MasterFragment fragment : getFragments())
        {
            if (fragment.isRootFragment())
                return fragment;
        }
        return null;
    }
    public MasterFragment getRootFragment(String tag)
    {
    	return (MasterFragment) getSupportFragmentManager().findFragmentByTag(tag);
    }
    
    public MasterFragment getCurrentFragment()
    {
        // The first fragment reporting isActive is the current one; null if none does.
        for (MasterFragment fragment : getFragments())
        {
            if (fragment.isActive()) 
                return fragment;
        }
        return null;
    }
    
    /** Removes all the fragments that do not return true for Fragment.isRootFragment() and just reset the only one left. Call this when jumping to a new root fragment e.g. from the navigation drawer. */
    public void cleanUp()
    {
        // The root fragment is reset before the others are removed.
        MasterFragment rootFragment = getRootFragment();
        if (rootFragment != null)
        {
            rootFragment.reset();
        }
        
        MasterFragment fragment = getCurrentFragment();
    
        // Collection starts from the current fragment. When there is none, the list is empty and
        // nothing is removed.
        List<Fragment> fragments = getAllFragments(fragment);
        for (Fragment f : fragments)
        {
            if (f instanceof MasterFragment && !((MasterFragment) f).isRootFragment())
            {
                ((MasterFragment) f).remove();
            }
        }
    }
    
    private List<Fragment> getAllFragments(Fragment topFragment)
    {
        List<Fragment> fragments = new ArrayList<Fragment>();
        collectFragments(topFragment, fragments);
        return fragments;
    }
    
    private void collectFragments(Fragment f, List<Fragment> fragmentList)
    {
        // The contains check ends the recursion, since each sibling's manager lists this fragment
        // again. Child fragments are walked only for ViewPagerFragment.
        if (f != null && !fragmentList.contains(f))
        {
            fragmentList.add(f);
            if (f instanceof ViewPagerFragment)
            {
                List<Fragment> subFragments = f.getChildFragmentManager().getFragments();
                if (subFragments != null)
                {
                    for (Fragment childFragment : subFragments)
                    {
                        collectFragments(childFragment, fragmentList);
                    }
                }
            }
            
            // Siblings come from the manager that holds f.
            List<Fragment> subFragments = f.getFragmentManager().getFragments();
            if (subFragments != null)
            {
                for (Fragment siblingFragment : subFragments)
                {
                    collectFragments(siblingFragment, fragmentList);
                }
            }
        }
    }

    abstract public View getContainerView();
}
