/*
 * Builds a page container from the child frames of this fragment's frame. Each child becomes a
 * MasterFragment held by a pager adapter, and an optional tab bar keeps the selected tab and the
 * shown page in step in both directions. One OnPageChangeListenerArray on the pager passes page
 * changes on to the active-fragment listener, the radio group and the scroller. Navigation inside
 * a page goes through replaceFragment and goBack, which swap fragments in the adapter, keep a back
 * stack and hand the active and inactive callbacks from the old fragment to the new one.
 * Lifecycle, menu, layer-type, fullscreen and back-press calls are passed on to the current page's
 * fragment, recursing through nested instances of this class.
 */
package com.zalvovo.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalvovo.app.App;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.adapter.CustomizedFragmentStatePagerAdapter;
import com.zalvovo.app.adapter.PagerAdapterInterface;
import com.zalvovo.app.initialisation.AppConfiguration;
import com.zalvovo.app.initialisation.AppProperties;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.initialisation.Sam;
import com.zalvovo.app.listener.OnActiveFragmentListener;
import com.zalvovo.app.listener.OnPageChangeListenerArray;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.persistance.model.elements.Map;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.views.CustomViewPager;
import com.zalvovo.app.views.ViewUtils;
import com.zalvovo.app.views.navigation.CustomHorizontalScrollView;
import com.zalvovo.app.views.navigation.CustomRadioGroup;
import com.zalvovo.app.views.navigation.CustomTabButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * this is the holding structure, responsible for animations etc.
 */
public class ViewPagerFragment extends FullscreenFragment {

    /**
     * Created in onCreateView only when there are frames to show, and set to null in
     * onDestroyView, so every use goes through getViewPager with a null check.
     */
    private CustomViewPager viewPager;

    /**
     * Filled by createScrollNavigation with one button per adapter fragment, in adapter order.
     */
    private List<CustomTabButton> tabButtons;
    /**
     * Null before onCreateView and after onDestroyView, which is why the getters then return -1,
     * null or an empty list.
     */
    private PagerAdapterInterface pagerAdapter;

    /**
     * Fragments pushed by the three-argument replaceFragment. It is created on first use and holds
     * each fragment at most once because of the contains check. onDestroy clears it, and remove()
     * removes each of its fragments.
     */
    private Stack<MasterFragment> stack;

    /**
     * Built from the adapter's fragment list. replaceOnActiveFragmentListener swaps its entries
     * when a page's fragment is replaced.
     */
    private OnActiveFragmentListener onActiveFragmentListener;
    /**
     * The pager takes a single page-change listener, so this array is set on it and forwards each
     * event to every listener added later: the active-fragment listener, the radio group and the
     * scroller.
     */
    private OnPageChangeListenerArray onPageChangeListenerArray;

    //whether the tabbar is aligned to the top or to the bottom
    private boolean alignBottom = true;
    //whether the tabbar should be shown
    protected boolean useTabbar = true;

    //minimum tabbutton width in order to display a horizontal scroller
    // -1 <==> equal spacing.
    private int minimumTabButtonWidth = -1;
    //maximum number of tab buttons sharing the screen width
    private int maximumTabButtons = 5;

    //height of the navigation tabbuttons
    private int horizontalScrollViewHeight = App.densitised(50);

    /**
     * Page selected when the view is built. It is overwritten by the saved "currentPosition"
     * value, and it can be set beforehand through setInitialPosition or setFragmentValues.
     */
    private int initialPosition = 0;
    //position of the currently visible page, updated by getCurrentlyVisibleFragment()
    private int visiblePosition = 0;

    /**
     * Limit applied while this fragment is inactive, so only one neighbouring page on each side is
     * kept then.
     */
    private final int INITIAL_OFFSCREENPAGELIMIT = 1;

    /**
     * Limit applied while active. onCreateView raises it to the page count, so with 4 pages the
     * limit becomes 4 and every page stays loaded.
     */
    private int offscreenPageLimit = INITIAL_OFFSCREENPAGELIMIT;

    //double back to exit
    boolean doubleBackToExitPressedOnce = false;

    /////////////////////////////////////////////
    // ANDROID /////////////////////////////////
    ////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate so it overrides whatever layout the superclass chose.
        layout=Layout.LAYOUT_TABS;
    }

    /**
     * Inlined constants such as the layer types are accepted here regardless of the minimum API
     * level.
     */
    @SuppressLint("InlinedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Built in code rather than inflated. RelativeLayout rules later place the pager and the
        // tab bar against each other.
        RelativeLayout rootView = new RelativeLayout(context);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        //collect the frames shown as pages
        ArrayList<AbstractFrame> frames = new ArrayList<AbstractFrame>();
        // Pages come from a Sam whose frameChild is a Frame (that Frame's children), otherwise
        // from the Sam's own children, or from a plain Frame's children. Any other frame type, or
        // a null frame, leaves the list empty.
        AbstractFrame abstractFrame = getAbstractFrame();
        if(abstractFrame instanceof Sam) {
            if(((Sam) abstractFrame).frameChild instanceof Frame ){
                frames.addAll((((Frame)((Sam) abstractFrame).frameChild).getChildren()));
            } else {
                if(!((Sam)abstractFrame).getChildren().isEmpty()) {
                    frames.addAll(((Sam) abstractFrame).getChildren());
                }
            }
        } else if(abstractFrame instanceof Frame) {
            frames.addAll(((Frame) abstractFrame).getChildren());
        }
        if(frames.isEmpty()) {
            // With nothing to show, the toast and the return to the home screen are posted on the
            // root view with a 500 ms delay instead of running during view creation. The empty
            // root is still returned.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MasterFragmentActivity.makeToastDebug("Invalid content", Toast.LENGTH_SHORT, activity);
                    MasterFragmentActivity.returnToHomeScreen(activity);
                }
            }, 500);
        } else {
            /////////////////
            // VIEW PAGER
            ////////////////
            viewPager = new CustomViewPager(context, this);
            // The pager's own state restoring is switched off. The page to show comes from the
            // "currentPosition" bundle entry read further down.
            viewPager.setSaveEnabled(false);
            // This first swipe setting comes from this fragment's frame. createScrollNavigation
            // and setChildFragmentActive may overwrite it later.
            viewPager.enableSwipe(abstractFrame.swipeable);
            onPageChangeListenerArray = new OnPageChangeListenerArray();
            viewPager.setOnPageChangeListener(onPageChangeListenerArray);
            // Applies the current limit, 1 on a fresh instance. The raise to the page count below
            // is only stored, and takes effect from onResume or onFragmentActive.
            setOffscreenPageLimit(offscreenPageLimit);
            rootView.addView(viewPager, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            /////////////////
            // ADAPTER
            ////////////////
            pagerAdapter = new CustomizedFragmentStatePagerAdapter(getChildFragmentManager(), viewPager);
            setupAndAddFragment(frames, pagerAdapter);
            // Must come after setupAndAddFragment, because the listener is built from the
            // adapter's fragment list as it stands now.
            onActiveFragmentListener = new OnActiveFragmentListener(pagerAdapter.getFragments());
            onPageChangeListenerArray.addOnPageChangeListener(onActiveFragmentListener);

            //////////////////////////
            // TABLAYOUT CREATION
            /////////////////////////
            if (pagerAdapter.getCount() > 0) {
                // Stores the page count as the active limit. It is not applied here.
                setInitialOffscreenPageLimit(pagerAdapter.getCount());
                // setupAndAddFragment may just have turned this off when the app configuration has
                // no navigation.
                if (this.useTabbar) {
                    CustomHorizontalScrollView horizontalScrollView = createScrollNavigation(viewPager);

                    // The tab bar wraps its content in width and has a fixed height of 50 units
                    // passed through App.densitised.
                    RelativeLayout.LayoutParams paramsHorizontalSrollView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, horizontalScrollViewHeight);
                    RelativeLayout.LayoutParams paramsViewPager = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    setLayoutRules(paramsViewPager, horizontalScrollView, paramsHorizontalSrollView);
                    rootView.addView(horizontalScrollView, paramsHorizontalSrollView);
                }
            }

            // The adapter is set only after the tab bar has registered the radio group and
            // scroller with the listener array, so they also see the first page selection.
            viewPager.setAdapter((PagerAdapter)pagerAdapter);

            if(savedInstanceState!=null) {
                // The assignment inside the argument makes the restored position the new
                // initialPosition, so getItem below and unregisterOnAttachListener later both
                // refer to the restored page.
                viewPager.setCurrentItem(initialPosition = savedInstanceState.getInt("currentPosition"));
            } else {
                viewPager.setCurrentItem(initialPosition);
            }

            // Runs after setCurrentItem, so that the adapter's current fragment is the selected
            // page.
            setChildFragmentActive();

            MasterFragment fragment = pagerAdapter.getItem(initialPosition);
            // The initial page reports its attachment back through onCallback. The software layer
            // turns on its draw cache, and onAnimationEnd switches it off again.
            if(fragment!=null) { fragment.registerOnAttachListener(this);
                fragment.setLayerType(View.LAYER_TYPE_SOFTWARE); // Enable Draw Cache
            }
        }
        return rootView;
    }

    /**
     * After each resume, the stored limit is applied 1500 ms later rather than during the resume.
     * The runnable reads offscreenPageLimit at the moment it runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(getView()!=null) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setOffscreenPageLimit(offscreenPageLimit);
                }
            }, 1500);
        }
    }

    @Override
    public void onDestroyView() {
        // Tab button click listeners and the radio group's checked-change listener are cleared
        // before the adapter and pager are torn down.
        View v = getView();
        if(v!=null) {
            CustomRadioGroup radioGroup = (CustomRadioGroup) v.findViewWithTag("radioGroup");
            if (radioGroup != null) {
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    // v is reused for each child, because the root view is no longer needed once
                    // the radio group has been found.
                    v = radioGroup.getChildAt(i);
                    if (v instanceof CustomTabButton) {
                        ((CustomTabButton) v).setOnClickListener(null);
                    }
                }
                radioGroup.setOnCheckedChangeListener(null);
            }
        }

        // The adapter is destroyed before the pager. Both fields are set to null, so later getters
        // return null and the helpers turn into no-ops.
        if (pagerAdapter != null) {
            pagerAdapter.destroy();
            pagerAdapter = null;
        }

        if (viewPager != null) {
            viewPager.destroy();
            ViewUtils.removeFromParent(viewPager);
            viewPager = null;
        }

        super.onDestroyView();
        CustomLog.i(TAG, "onDestroyView called");
    }

    @Override
    public void onDestroy() {
        CustomLog.i(TAG, "onDestroy called");
        // The listeners are unregistered here rather than in onDestroyView, so they outlive a
        // destroyed view until the fragment itself is destroyed.
        if (onPageChangeListenerArray != null) {
            onPageChangeListenerArray.unregisterListener();
            onPageChangeListenerArray = null;
        }

        if (onActiveFragmentListener != null) {
            onActiveFragmentListener.unregisterListener();
            onActiveFragmentListener = null;
        }

        // Only the stack's references are dropped here. Its fragments are not removed, unlike in
        // remove().
        if(stack!=null) {
            stack.clear();
            stack=null;
        }
        super.onDestroy();
    }


    /////////////////////////////////////////////
    // HELPER //////////////////////////////////
    ////////////////////////////////////////////

    public void setInitialOffscreenPageLimit(int offscreenPageLimit) {
        // Only stores the value. It reaches the pager at the next
        // setOffscreenPageLimit(offscreenPageLimit) call from onResume or onFragmentActive.
        this.offscreenPageLimit = offscreenPageLimit;
    }

    private void setOffscreenPageLimit(int offscreenPageLimit) {

        // The parameter shadows the field. Without a pager, the call does nothing.
        CustomViewPager viewPager = getViewPager();
        if(viewPager!=null) {
            viewPager.setOffscreenPageLimit(offscreenPageLimit);
        }
    }

    /**
     * The order of the list becomes the page order. A Folder is instantiated as itself. A Frame
     * with exactly one child skips a level and is instantiated from that child. Anything else is
     * instantiated from the frame itself.
     */
    protected void setupAndAddFragment(ArrayList<AbstractFrame> samOrFolderList, PagerAdapterInterface viewPagerAdapter) {
        for (AbstractFrame frame: samOrFolderList) {
            MasterFragment fragment = null;
            if(frame instanceof Folder) {
                fragment = MasterFragment.instantiate(this, frame);
            } else if(frame instanceof Frame) {
                if (((Frame) frame).hasJustOneChild()) {
                    AbstractFrame childFrame = ((Frame) frame).getChildren().get(0);
                    fragment = MasterFragment.instantiate(this, childFrame);
                }
            }
            if (fragment == null) {
                // Fallback for Frames with several children, for other frame types, and for a
                // single-child instantiate that returned null.
                fragment = MasterFragment.instantiate(this, frame);
            }

            if (fragment != null) {
                // The following option is only for EEAPP
                if (frame instanceof Canvas && frame instanceof Folder) {
                    Folder folder = (Folder)frame;

                    // Setting up FolderName of the currently selected folder
                    if(folder.navigationItem!=null && App.isAppName(App.AppName.EEAPP)) {
                        String fileName = ((MainFragmentActivity) activity).getPathForTab(folder, false);
                        // Same lookup as the line before, with the default locale, which yields
                        // the display title rather than the file name.
                        String fileTitle = ((MainFragmentActivity) activity).getPathForTab(folder, false, Locale.getDefault());
                        // Extends the first path of the folder object itself with the tab's file
                        // name, once: a view created again for the same folder finds it extended.
                        if(!folder.paths.get(0).endsWith(File.separator + fileName)) {
                            // For example, with '/' as separator, a first path "a" and file name
                            // "b" become "a/b". On a later pass, "a/b" ends with "/b" and is left
                            // alone.
                            folder.paths.set(0, folder.paths.get(0) + File.separator + fileName);
                        }

                        // When the folder is set to show a single Sam and supplies a fragment for
                        // it, that fragment replaces the one built above. A null result keeps the
                        // original.
                        if(frame instanceof Folder&&((Folder) frame).showSingleSam) {
                            MasterFragment singleFragment = ((Folder) frame).getSingleSamFragment(this);
                            if(singleFragment!=null) fragment = singleFragment;
                        }

                        if(folder.navigationItem!=null) {
                            // The folder title and its navigation item's title key both become the
                            // localized title.
                            folder.title = fileTitle;
                            folder.navigationItem.titleKey = fileTitle;
                        }
                    }
                }
                viewPagerAdapter.addFragment(fragment);
            }
        }

        //Set Tab navigation items
        if(this.getAbstractFrame() instanceof AppConfiguration && ((AppConfiguration)this.getAbstractFrame()).appProperties!=null) {
            if(AppProperties.navigation==null) {
                useTabbar = false;
            }
        }
    }

    /**
     * Builds a scroller that wraps a horizontal radio group with one tab button per adapter
     * fragment, all sharing one width and one click listener. The caller positions the returned
     * scroller.
     */
    private CustomHorizontalScrollView createScrollNavigation(CustomViewPager viewPager) {

        PagerAdapterInterface adapter = this.getViewPagerAdapter();
        // onCreateView calls this only when the count is above 0, so the divisions below never
        // divide by zero and getChildAt(0) always finds a button.
        int numberOfFragments = adapter.getCount();

        CustomHorizontalScrollView horizontalScrollView = new CustomHorizontalScrollView(context, numberOfFragments);
        horizontalScrollView.setTag("horizontalScrollView");
        horizontalScrollView.setHorizontalScrollBarEnabled(false);

        CustomRadioGroup radioGroup = new CustomRadioGroup(context, AppProperties.navigation);
        radioGroup.setTag("radioGroup");
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams paramsRadioGroup = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        horizontalScrollView.addView(radioGroup, paramsRadioGroup);

        LinearLayout.LayoutParams paramsCustomRadioButton;
        int appWidth = App.getDisplayMetrics().widthPixels;
        int buttonWidth = appWidth;

        //buttonWidth: set the width of the tabs
        // case 1: maximumTabButtons < numberOfFragments => fixTabButtonCount
        if(this.maximumTabButtons < numberOfFragments) {
            buttonWidth = (appWidth/this.maximumTabButtons);
            //make the margins
            buttonWidth -= App.densitised(5);
        }
        // case 2: equally distributed
        else if(minimumTabButtonWidth == -1) {
            buttonWidth = appWidth/numberOfFragments;
        }
        // case 3: all tabs fit with more than the minimum width
        else if(appWidth > (minimumTabButtonWidth*numberOfFragments) ) {
            buttonWidth = appWidth/numberOfFragments;
        } else {
        //case 4: fixed minimum width
            buttonWidth = minimumTabButtonWidth;
        }

        // One LayoutParams instance is shared by every button.
        paramsCustomRadioButton = new LinearLayout.LayoutParams(buttonWidth,ViewGroup.LayoutParams.MATCH_PARENT);

        // All buttons share this listener. It remembers the index of the last checked tab,
        // starting at 0, which matches the first button checked below. A click while the checked
        // tab still has that index keeps calling the activity's canGoBack without animation until
        // it returns false. A click on a different tab only records the new index.
        View.OnClickListener onClickListener = new View.OnClickListener() {

                private int onClickCurrentIndex;

                @Override
                public void onClick(View v) {
                    if (v instanceof CustomTabButton && (v.getParent() instanceof CustomRadioGroup)) {
                        CustomRadioGroup parent = (CustomRadioGroup) v.getParent();
                        int index = parent.getTabNumberById(parent.getCheckedRadioButtonId());
                        if (index == onClickCurrentIndex) {
                            // tapping the selected tab again unwinds it to its root
                            while (((MainFragmentActivity) activity).canGoBack(ViewPagerFragment.this, PagerAdapterInterface.AnimationType.NO_ANIMATION_HIDE_FRAGMENT_REMOVE_STACK)) ;
                        } else {
                            onClickCurrentIndex = index;
                        }
                    }
                }
            };

        tabButtons = new ArrayList<CustomTabButton>(numberOfFragments);

        for(MasterFragment fragment : adapter.getFragments()) {

            // The button is created by Reflection through its (Context) constructor.
            CustomTabButton customTabButton = Reflection.newInstance(context, CustomTabButton.class, new Class[] { Context.class }, new Object[] { context });
            tabButtons.add(customTabButton);
            customTabButton.setTitle(App.getStringResource(fragment.getTitle()));
            customTabButton.setOnClickListener(onClickListener);

            if(AppProperties.navigation!=null) {
                // The navigation settings overwrite the frame's swipe setting from onCreateView.
                // The same value is set again for each button.
                viewPager.enableSwipe(AppProperties.navigation.swipeable);
                if(AppProperties.navigation.font!=null) {
                    AppProperties.navigation.font.applyProperies(customTabButton);
                }
                customTabButton.setLabelColor(AppProperties.navigation.getFontColor());
                customTabButton.setLabelColorSelected(AppProperties.navigation.getFontColorSelected());
            }
            AbstractFrame abstractFrame = fragment.getAbstractFrame();

            // Icons and colours come from the page's own frame. The badge and tag come from that
            // frame, or from its nearest ancestor that is not a single child.
            customTabButton.setIconsAndColors(abstractFrame);
            setBadgeCountAndTagAndCheckSingleChild(abstractFrame, customTabButton);

            radioGroup.addView(customTabButton, paramsCustomRadioButton);
        }


        // Checks the first button whatever the initial position. The position set afterwards
        // reaches the radio group through the page-change listener array.
        radioGroup.check(radioGroup.getChildAt(0).getId());
        onPageChangeListenerArray.addOnPageChangeListener(radioGroup);

        onPageChangeListenerArray.addOnPageChangeListener(horizontalScrollView);
        // The radio group follows page changes, and the pager follows check changes. This forms
        // the two-way link between tabs and pages.
        radioGroup.setOnCheckedChangeListener(viewPager);
        return horizontalScrollView;
    }

    /**
     * Climbs parents while the frame is a single child, so the badge and tag land on the first
     * ancestor that is not one. For example, a canvas that is its folder's only child shows the
     * folder's badge. A null frame or parent ends the climb without any change.
     */
    protected void setBadgeCountAndTagAndCheckSingleChild(AbstractFrame frameChild, CustomTabButton customTabButton) {
        if(frameChild!=null) {
            if (frameChild.isSingleChild()) {
                // A single child shows the badge of its parent
                setBadgeCountAndTagAndCheckSingleChild(frameChild.parent, customTabButton);
            } else {
                setBadgeCountAndTag(frameChild, customTabButton);
            }
        }
    }

    /**
     * Sets the badge count of the tab button; without a button, it is looked up by the frame tag.
     */
    protected void setBadgeCountAndTag(AbstractFrame frameChild, CustomTabButton customTabButton) {
        // Given a button, the frame becomes its tag, and refresh and refreshBadge later find the
        // button by that tag. Given no button, the button is looked up by the frame. Each failed
        // lookup is logged and returns.
        if(frameChild==null) {
            CustomLog.e(TAG, "Couldn't set badgeCount: frameChild = NULL.");
            return;
        }

        // The badge count is read before the button is known, so a frame with no matching button
        // is still asked for its count.
        int badgeCount = frameChild.getBadgeCount();

        if(customTabButton==null) {
            if(this.getView()==null) {
                CustomLog.e(TAG, "Couldn't set badgeCount: getView() = NULL.");
                return;
            }
            Object object = this.getView().findViewWithTag(frameChild);
            if(!(object instanceof CustomTabButton)) {
                CustomLog.w(TAG, "Couldn't set badgeCount: Can't find CustomTabButton for tag "+frameChild);
                return;
            }
            customTabButton = (CustomTabButton)object;
        } else {
            customTabButton.setTag(frameChild);
        }
        // By this point the button is never null, because every path where it stays null has
        // already returned.
        if(customTabButton!=null) {
            customTabButton.setBadgeCount(badgeCount);
        }
    }

    public CustomViewPager getViewPager(){
        return this.viewPager;
    }

    public PagerAdapterInterface getViewPagerAdapter(){
        return this.pagerAdapter;
    }

    /**
     * With an activity, the page change runs through runOnUiThread, which runs at once on the UI
     * thread and otherwise posts. The pager is captured now, so a later onDestroyView does not
     * affect a change that is already queued.
     */
    public void setCurrentFragment(final int position, final boolean smoothScroll) {
        final CustomViewPager viewPager = getViewPager();
        if (viewPager!=null) {
            if(activity==null) {
                viewPager.setCurrentItem(position, smoothScroll);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(position, smoothScroll);
                    }
                });
            }
        }
    }

    public ArrayList<MasterFragment> getFragments(){
        // Without an adapter, a new empty list is returned, so callers can loop over the result
        // without a null check.
        return this.getViewPagerAdapter()==null ? new ArrayList<MasterFragment>() : this.getViewPagerAdapter().getFragments();
    }
    public int getCurrentPosition() {
        PagerAdapterInterface pagerAdapter = getViewPagerAdapter();
        // -1 signals that there is no adapter.
        return pagerAdapter!=null ? pagerAdapter.getCurrentPosition() : -1;
    }

    public MasterFragment getCurrentFragment(){
        PagerAdapterInterface pagerAdapter = getViewPagerAdapter();
        return pagerAdapter!=null ? pagerAdapter.getCurrentFragment() : null;
    }

    /**
     * Returns the innermost visible fragment and remembers the current position.
     */
    public MasterFragment getCurrentlyVisibleFragment(){
    	// Descends through nested pagers to the innermost current fragment. Each level records its
    	// own page in visiblePosition, which onBackPressed reads right after calling this.
    	PagerAdapterInterface pagerAdapter = getViewPagerAdapter();
        MasterFragment currentFragment = null;
    	if(pagerAdapter!=null) {
    	    currentFragment = pagerAdapter.getCurrentFragment();

            visiblePosition = pagerAdapter.getCurrentPosition();
            if(currentFragment instanceof ViewPagerFragment){
                currentFragment = ((ViewPagerFragment)currentFragment).getCurrentlyVisibleFragment();
            }
    	}
    	return currentFragment;
    }

    public void replaceFragment(MasterFragment currentFragment, MasterFragment newFragment, boolean replaceForGood, PagerAdapterInterface.AnimationType transition) {
        // RIGHT_SHIFT goes to replaceFragmentBack, which neither pushes the new fragment onto the
        // back stack nor moves the active listener. Every other transition does both.
        switch (transition) {
            case RIGHT_SHIFT:
                replaceFragmentBack(currentFragment, newFragment, replaceForGood);
                break;
            default:
                replaceFragment(currentFragment, newFragment, replaceForGood);
                break;
        }
    }

    public void replaceFragmentBack(MasterFragment currentFragment, MasterFragment newFragment, boolean replaceForGood){
        PagerAdapterInterface pagerAdapter = getViewPagerAdapter();
        if(pagerAdapter!=null) {
            // The two-argument swap without animation type, followed by a tab bar redraw. The
            // listener and active callbacks stay with the old fragment.
            pagerAdapter.replaceFragment(currentFragment, newFragment, replaceForGood);
        }

        invalidateHorizontalScrollView();
    }

    public void replaceFragment(MasterFragment currentFragment, MasterFragment newFragment, boolean replaceForGood){
        // Add the fragment to the backstack
        // TODO decide if a fragment in backstack should get removed, if the same fragment is visited twice
        this.addFragmentToBackStack(newFragment);

        PagerAdapterInterface pagerAdapter = getViewPagerAdapter();
        if(pagerAdapter!=null) {
            pagerAdapter.replaceFragment(currentFragment, newFragment, replaceForGood);
        }
        this.replaceOnActiveFragmentListener(currentFragment, newFragment);

        invalidateHorizontalScrollView();
    }

    /**
     * newFragment must not be null, because the log line calls getFragmentTag on it. Fragments
     * already on the stack are not pushed again.
     */
    private void addFragmentToBackStack(MasterFragment newFragment) {
        if(stack == null) {
            stack = new Stack<MasterFragment>();
        }
        if(!stack.contains(newFragment)) {
            stack.add(newFragment);
            CustomLog.v(TAG,  "Added to BackStack: " +newFragment.getFragmentTag());
        }
    }

    /**
     * Once a non-empty stack holds at least maxLenght entries, the top entry is popped now and its
     * fragment removed 500 ms later. If the top entry is newFragment, the stack stays unchanged.
     * Handler() binds to the calling thread's Looper, so this must run on a Looper thread.
     */
    private void removeLastFragmentFromBackStack(int maxLenght, MasterFragment newFragment) {
        if(stack == null) {
            stack = new Stack<MasterFragment>();
        }
        // goBack passes 0 as the length, so any non-empty stack qualifies. For example, with stack
        // [A, B] and newFragment C, B is popped at once and B.remove() runs 500 ms later. With
        // newFragment B, nothing changes.
        if(!stack.isEmpty() && stack.size() >= maxLenght) {
            final MasterFragment fragment = stack.peek();
            if(newFragment != fragment) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fragment.remove();
                        System.gc();
                    }
                }, 500);

                stack.pop();
            }
        }
    }

    /**
     * Only when the adapter allows going back from the current position does it swap that page.
     * The adapter returns the pair [old, new]. The listener is moved and the new fragment
     * returned. Every other case returns null.
     */
    public MasterFragment goBackTo(PagerAdapterInterface.AnimationType newAnimType) {
        PagerAdapterInterface pagerAdapter = getViewPagerAdapter();
        if(pagerAdapter!=null) {
            int currentPosition = pagerAdapter.getCurrentPosition();
            if(pagerAdapter.canGoBack(currentPosition)) {
                MasterFragment[] currentAndNewFragment = pagerAdapter.replaceFragment(currentPosition, newAnimType);
                if(currentAndNewFragment!=null&&currentAndNewFragment.length==2){
                    this.replaceOnActiveFragmentListener(currentAndNewFragment[0], currentAndNewFragment[1]);
                    return currentAndNewFragment[1];
                }
            }
        }
        return null;
    }

    public boolean goBack(PagerAdapterInterface.AnimationType desiredAnimType) {
        PagerAdapterInterface pagerAdapter = getViewPagerAdapter();
        if(pagerAdapter!=null) {
            MasterFragment currentFragment = getCurrentFragment();
            // The activity's check on the current fragment comes first. True means the back step
            // was handled there.
            if(MainFragmentActivity.canGoBack(currentFragment)) {
                return true;

            }
            // A nested pager gets the next chance to go back inside its own current page.
            if(currentFragment instanceof ViewPagerFragment) {
                if(((ViewPagerFragment)currentFragment).goBack(desiredAnimType)) {
                    return true;
                }
            }

            // When the previous fragment is the enclosing pager itself, false hands the back step
            // to the caller.
            if((currentFragment.previousFragment instanceof ViewPagerFragment) && currentFragment.previousFragment == currentFragment.parentFragment) {
                return false;
            }

            // Builds a fresh fragment for the previous fragment's frame rather than reusing the
            // old instance.
            MasterFragment newFragment = MasterFragment.instantiate(currentFragment, currentFragment.previousFragment.getAbstractFrame(), true);
            // instantiate can return this very instance. In that case nothing is swapped and false
            // is returned.
            if(newFragment!=this) {

                pagerAdapter.replaceFragment(currentFragment, newFragment, desiredAnimType, false);
                this.replaceOnActiveFragmentListener(currentFragment, newFragment);
                // A length of 0 pops the top of any non-empty stack unless it is newFragment
                // itself.
                this.removeLastFragmentFromBackStack(0, newFragment);

                return true;
            }
        }
        return false;
    }

    /////////////////////////////////////////////
    // ANDROID /////////////////////////////////
    ////////////////////////////////////////////

    /* (non-Javadoc)
     * @see com.zalvovo.app.fragments.FullscreenFragment#onHiddenChanged(boolean)
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Redraws the tab bars of this fragment and its parents when visibility changes.
        invalidateHorizontalScrollView();
    }

    private void invalidateHorizontalScrollView() {
        // Invalidate the tabbar of the parent as well, then this one after a delay.
        if(parentFragment instanceof ViewPagerFragment) {
            ((ViewPagerFragment) parentFragment).invalidateHorizontalScrollView();
        }
        View root = getView();
        if(root!=null) {
            View horizontalScrollView = root.findViewWithTag("horizontalScrollView");
            if(horizontalScrollView!=null) {
                horizontalScrollView.postInvalidateDelayed(400);
            }
        }
    }

    @Override
    public boolean isActive() {
        // Reports the current page's state rather than this fragment's own flag, and false when
        // there is no page.
        MasterFragment currentFragment = getCurrentFragment();
        return currentFragment!=null ? currentFragment.isActive() : false;
    }

    @Override
    public void setActive(boolean isActive) {
        // Sets this fragment's own flag and also passes the state to the current page.
        super.setActive(isActive);
        MasterFragment currentFragment = getCurrentFragment();
        if(currentFragment!=null) currentFragment.setActive(isActive);
    }

    public void replaceOnActiveFragmentListener(MasterFragment oldFragment, MasterFragment newFragment){
        // Works only after onCreateView has built the listener. Only then do the old and new
        // fragments get their inactive and active callbacks.
        if(this.onActiveFragmentListener!=null) {
            this.onActiveFragmentListener.replaceActiveFragmentListener(oldFragment, newFragment);
            this.setFragmentActive(oldFragment , newFragment);
        }
    }

    private void setFragmentActive(MasterFragment oldFragment, MasterFragment newFragment){
        if(oldFragment!=null) {oldFragment.onFragmentInactive();}
        if(newFragment!=null) {newFragment.onFragmentActive();}
    }


    /**
     * Sets the initial position of the ViewPagertFragment
     *
     * @param initialPosition
     */
    public void setInitialPosition(int initialPosition) {
        // The attach listener is removed from the old initial page before the position changes, so
        // it never stays registered on a page that is no longer the initial one. The new page is
        // registered only when the view is next built.
        unregisterOnAttachListener();
        this.initialPosition = initialPosition;
    }

    private void unregisterOnAttachListener() {
        if(pagerAdapter!=null) {
            MasterFragment fragment = pagerAdapter.getItem(initialPosition);
            if (fragment != null) {
                fragment.unregisterOnAttachListener(this);
            }
        }
    }

    @Override
    public void refresh() {
        PagerAdapterInterface pagerAdapterInterface =  getViewPagerAdapter();
        if (pagerAdapterInterface == null) {
            return;
        }

        // Badges go to the frame's own button for frames with isCanvas set, and to the parent's
        // button for other frames.
        ArrayList<MasterFragment> fragments = pagerAdapterInterface.getFragments();
        for (MasterFragment fragmentAtIndex : fragments) {
            AbstractFrame abstractFrame = fragmentAtIndex.getAbstractFrame();
            if(abstractFrame instanceof Canvas && ((Canvas)abstractFrame).isCanvas) {
                setBadgeCountAndTag(abstractFrame, null);
            } else {
                if (abstractFrame instanceof AbstractFrame) {
                    if(abstractFrame.parent!=null) {
                        setBadgeCountAndTag(abstractFrame.parent, null);
                    }
                }
            }
            
            // return rather than continue, so the first page without a view also stops the badges
            // and refresh of every later page.
            if (fragmentAtIndex.getView() == null) {
                return; // todo do that cleaner
            }

            fragmentAtIndex.refresh();
        }
    }


    @Override
    public void refreshBadge() {
        PagerAdapterInterface pagerAdapterInterface =  getViewPagerAdapter();
        if (pagerAdapterInterface == null) {
            return;
        }

        ArrayList<MasterFragment> fragments = pagerAdapterInterface.getFragments();
        for (MasterFragment fragmentAtIndex : fragments) {
            AbstractFrame abstractFrame = fragmentAtIndex.getAbstractFrame();
            // Map canvases and other frames find their button by the tag it was given: the frame,
            // or its nearest ancestor that is not a single child.
            if (abstractFrame instanceof Canvas && (((Canvas) abstractFrame).isCanvas)&& !(abstractFrame instanceof Map)) {
                setBadgeCountAndTag(abstractFrame, null);
            } else {
                if (abstractFrame instanceof AbstractFrame) {
                    // Frames without a parent get no badge update, even though the climb starts at
                    // the frame itself.
                    if(abstractFrame.parent!=null) {
                        setBadgeCountAndTagAndCheckSingleChild(abstractFrame, null);
                    }
                }
            }
        }
    }

    @Override
    public void reset() {
        PagerAdapterInterface pagerAdapterInterface =  getViewPagerAdapter();
        if (pagerAdapterInterface == null) {
            return;
        }

        ArrayList<MasterFragment> fragments = pagerAdapterInterface.getFragments();
        // Resets every page, whether or not it has a view.
        for (MasterFragment fragmentAtIndex : fragments) {
            fragmentAtIndex.reset();
        }
    }

    @Override
    public String getTitle(){
        // With an adapter, the title is the current page's title, or null if there is none. super
        // supplies the title only when there is no adapter.
        PagerAdapterInterface pagerAdapter = getViewPagerAdapter();
        String title;
        if(pagerAdapter!=null) {
            MasterFragment currentFragment = pagerAdapter.getCurrentFragment();
            title = currentFragment!=null ? currentFragment.getTitle() : null;
        } else {
            title = super.getTitle();
        }
        return title;
    }


    /**
     * Sets swipe from the current page's frame. When nested and not opened in fullscreen, it stops
     * unless this fragment is the parent's current page, so pages of background tabs are not
     * activated. After the active callbacks, the side menu is prepared when the activity asks for
     * it.
     */
    @SuppressLint("InlinedApi")
    private void setChildFragmentActive() {
        PagerAdapterInterface pagerAdapterInterface = getViewPagerAdapter();
        if(pagerAdapterInterface==null) {
            return;
        }
        MasterFragment fragment = pagerAdapterInterface.getCurrentFragment();
        if(fragment!=null) {
            {
                CustomViewPager viewPager = getViewPager();
                if(viewPager!=null&&fragment.getAbstractFrame()!=null) {
                    viewPager.enableSwipe(fragment.getAbstractFrame().swipeable);
                }
            }

            if (parentFragment instanceof ViewPagerFragment && !openInFullScreenView) {
                MasterFragment masterFragment = ((ViewPagerFragment) parentFragment).getCurrentFragment();
                if (masterFragment != this) {
                    return;
                }
            }
            fragment.onFragmentActive();
            fragment.onFragmentActiveDelayed();
            
            FragmentActivity mActivity = getActivity();
            if(mActivity instanceof MainFragmentActivity) {
                if(((MainFragmentActivity)mActivity).prepareSideActions(getAbstractFrame())) {
                    prepareSideMenu(getAbstractFrame());
                    setSideActions(true);
                }
            }
        }
    }

    @Override
    public void onCallback(Object origin) {
        // A MasterFragment origin is the attach report from the initial page registered in
        // onCreateView. Activation runs only while this pager is itself active.
        if (origin instanceof MasterFragment) {
            if(isActive()) {
                setChildFragmentActive();
            }
        } else {
            super.onCallback(origin);
        }
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        // Always passes false, whatever the argument, so this container never contributes menu
        // items itself.
        super.setHasOptionsMenu(false);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Visibility goes only to the current page, without calling super.
        MasterFragment fragment = getCurrentFragment();
        if(fragment!=null) {
            fragment.setMenuVisibility(menuVisible);
        }
    }

    @Override
    public void onFragmentActive() {
        // The order is own flag, then the child's callbacks, then the wider page limit.
        setActive(true);
        setChildFragmentActive();
        setOffscreenPageLimit(offscreenPageLimit);
    }

    @Override
    public void onFragmentInactive() {
        setActive(false);
        PagerAdapterInterface pagerAdapterInterface = getViewPagerAdapter();
        if(pagerAdapterInterface!=null) {
            MasterFragment fragment = pagerAdapterInterface.getCurrentFragment();
            // With an adapter but no current page, this returns before the limit is lowered to 1.
            if(fragment==null) {
                return;
            }
            fragment.onFragmentInactive();
        }

        setOffscreenPageLimit(INITIAL_OFFSCREENPAGELIMIT);
    }

    @Override
    public void onFragmentActiveDelayed() {
        MasterFragment fragment = getCurrentFragment();
        if(fragment!=null) {
            fragment.onFragmentActiveDelayed();
        }
    }

    @Override
    public void onFragmentInactiveDelayed() {
        MasterFragment fragment = getCurrentFragment();
        if(fragment!=null) {
            fragment.onFragmentInactiveDelayed();
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onAnimationEnd() {
        PagerAdapterInterface pagerAdapterInterface = getViewPagerAdapter();
        if(pagerAdapterInterface!=null) {
            MasterFragment fragment = pagerAdapterInterface.getCurrentFragment();
            if(fragment!=null) {
                // Turns off the draw cache that onCreateView enabled on the initial page.
                fragment.setLayerType(View.LAYER_TYPE_NONE);// Disable Draw Cache
            }
        }
    }

    @Override
    public void setLayerType(int layerType) {
        // Layer types exist from API level 11 (Honeycomb), so on older levels the call does
        // nothing.
        if(App.availableInAPI(Build.VERSION_CODES.HONEYCOMB)) {
            PagerAdapterInterface pagerAdapterInterface = getViewPagerAdapter();
            if (pagerAdapterInterface != null) {
                MasterFragment fragment = pagerAdapterInterface.getCurrentFragment();
                fragment.setLayerType(layerType);
            }
        }
    }

    public ViewPagerFragment getCurrentViewPagerFragment() {
        MasterFragment currentFragment = getCurrentFragment();

        // Descends through nested pagers. The innermost one returns the pager that owns its
        // current page, through that page's parentFragment.
        return (currentFragment instanceof ViewPagerFragment) ? ((ViewPagerFragment) currentFragment).getCurrentViewPagerFragment() : (ViewPagerFragment)currentFragment.parentFragment;
    }

    /////////////////////////////////////////////
    // HELPER //////////////////////////////////
    ////////////////////////////////////////////

    private void setLayoutRules(RelativeLayout.LayoutParams paramsViewPager, CustomHorizontalScrollView horizontalScrollView, RelativeLayout.LayoutParams paramsHorizontalScroller ){
        if(paramsViewPager==null || horizontalScrollView ==null||paramsHorizontalScroller==null){
            return;
        }
        // The tab bar is pinned to the parent's bottom, or its top, and the pager is placed above,
        // or below, the bar by the bar's id and pinned to the opposite edge.
        paramsHorizontalScroller.addRule(alignBottom ? RelativeLayout.ALIGN_BOTTOM : RelativeLayout.ALIGN_TOP, 0);
        paramsHorizontalScroller.addRule(alignBottom ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
        paramsViewPager.addRule(alignBottom ? RelativeLayout.ABOVE : RelativeLayout.BELOW, horizontalScrollView.getId());
        paramsViewPager.addRule(alignBottom ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    private View getViewByTag(String tag){
        View v = getView();
        // Returns null when there is no view.
        return v==null?null:getView().findViewWithTag(tag);
    }

    @Override
    public int getTabbarHeight() {
        CustomHorizontalScrollView horizontalView = (CustomHorizontalScrollView)getViewByTag("horizontalScrollView");
        if(horizontalView!=null) {
            // The fixed layout height set in onCreateView, or 0 when no tab bar was built.
            return horizontalView.getLayoutParams().height;
        } else {
            return 0;
        }
    }

    /**
     * Any alpha other than 1 is passed as the flag for alignRespectivleyToParent. Only the radio
     * group fades, not the scroller.
     */
    public void animateTabbarAlpha(float alpha) {
        CustomHorizontalScrollView horizontalView = (CustomHorizontalScrollView)getViewByTag("horizontalScrollView");
        CustomRadioGroup radioGroup = (CustomRadioGroup)getViewByTag("radioGroup");
        if(horizontalView !=null&&radioGroup!=null) {
            horizontalView.alignRespectivleyToParent((alpha!=1f),alignBottom);
            ViewUtils.animateAlpha(radioGroup, alpha);
        }
    }

    public void setEnableSwipe(boolean state ) {
        CustomViewPager viewPager = getViewPager();
        if(viewPager!=null) {
            // Swipe can always be switched off, but it can be switched on only when the frame is
            // missing or permits swiping.
            if(getAbstractFrame()==null ||getAbstractFrame().swipeable) {// allow swipe only it, if it is not yet forbidden
                viewPager.enableSwipe(state);
            }
        }

    }

    @Override
    public void remove() {

        // Pages are removed first, then every back-stack fragment, and then this fragment through
        // super.
        for(final MasterFragment fragment : this.getFragments()) {
            fragment.remove();
        }

        if(this.stack!=null){
            for(MasterFragment fragment : this.stack) {
                fragment.remove();
            }
            this.stack = null;
        }

        super.remove();
    }

    public void setFragmentValues(ViewPagerFragment fragment) {
        if(fragment!=null) {
            // Copies the other pager's current page and its active limit. They take effect when
            // this instance builds its view and is activated.
            this.initialPosition = fragment.getCurrentPosition();
            this.offscreenPageLimit = fragment.offscreenPageLimit;
        }
    }


    public Canvas getCanvas(int index) {
        if(getAbstractFrame() instanceof Frame){
            Frame frame = (Frame)getAbstractFrame();
            if(frame.hasChildren()) {
                List<AbstractFrame> children = frame.getChildren();
                // Returns null for an index past the end, for a non-Canvas child, or when the
                // frame is not a Frame with children.
                if (children.size()>index){
                    AbstractFrame child =  children.get(index);
                    if (child instanceof  Canvas) {
                        return (Canvas)child;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean onBackPressed() {
        boolean result=false;
        // The innermost visible fragment decides, while visiblePosition here is this level's own
        // page.
        MasterFragment fragment =  getCurrentlyVisibleFragment();
        if(fragment!=null) {
            //on the first page, a second back press within two seconds exits
            if(visiblePosition==0&&fragment instanceof ListFragment) {
                if (doubleBackToExitPressedOnce) {
                    System.exit(0); //todo: maybe change this way later
                }
                doubleBackToExitPressedOnce = true;
                makeToast(R.string.msg_doubletaptoexit, Toast.LENGTH_LONG);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);

                result = true;
            } else {
                if (fragment instanceof ListFragment) {
                    // A list in a MapListViewPagerFragment switches back to that pager's page 0
                    // with smooth scrolling, and counts as handled.
                    if(this.getCurrentViewPagerFragment() instanceof MapListViewPagerFragment) {
                        this.getCurrentViewPagerFragment().setCurrentFragment(0,true);
                        return true;
                    }
                    MainFragmentActivity.returnToHomeScreenStatic();
                    result = fragment.onBackPressed();
                } else if (fragment instanceof MapFragment) {
                    MainFragmentActivity.returnToHomeScreenStatic();
                    result = true;
                } else {
                    result = fragment.onBackPressed();
                }
            }
        }

        return result;
    }

    @Override
    public void setFullscreenEnabled(boolean enabled) {
        MasterFragment fragment = getCurrentFragment();
        // Only the current page is affected, and only when it is a FullscreenFragment.
        if(fragment instanceof FullscreenFragment) {
            ((FullscreenFragment)fragment).setFullscreenEnabled(enabled);
        }
    }

    @Override
    public boolean isFullscreenEnabled() {
        MasterFragment fragment = getCurrentFragment();
        // False when the current page is missing or is not a FullscreenFragment.
        return !(fragment instanceof FullscreenFragment) ? false : ((FullscreenFragment)fragment).isFullscreenEnabled();
    }

}
