/*
 * Base fragment that ties a screen to a model frame (an AbstractFrame) and builds its options,
 * context and side menus from that frame's actions. The static instantiate overloads turn a frame
 * into a fragment: they unwrap single-child frames and folders flagged showSingleSam, resolve
 * metadata to its content, reuse a live fragment found by tag under a view pager, and run phone,
 * SMS, sync and mailto/tel/sms link frames as actions, returning null. Otherwise they create the
 * class named by the frame's layout. Fragments form a tree through parentFragment, and menus,
 * badges and tab bar height defer to the nearest ViewPagerFragment ancestor. The isActive flag,
 * set by the active and inactive callbacks, gates menu preparation, toasts and dialogs, and
 * location updates run between startLocating and stopLocating.
 */
package com.zalvovo.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.zalvovo.app.App;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.listener.Listener;
import com.zalvovo.app.listener.OnActiveFragmentListener;
import com.zalvovo.app.map.CustomLocation;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.persistance.model.actions.AbstractMetadataAction;
import com.zalvovo.app.persistance.model.actions.ActionInterface;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.persistance.model.elements.Phone;
import com.zalvovo.app.persistance.model.elements.SamContent;
import com.zalvovo.app.persistance.model.elements.Sms;
import com.zalvovo.app.persistance.model.elements.Sync;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.DateUtils;
import com.zalvovo.app.utils.FragmentManagerUtils;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.HttpHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <h1>Fragment class</h1>
 * We use this class for all our fragments.
 */

public abstract class MasterFragment extends AbstractFrameFragment implements OnActiveFragmentListener.ActiveFragmentListener, Listener<Object> {

    public Context context = App.getInstance();
    public Layout layout, layoutType;
    public MasterFragment previousFragment;
    public MasterFragment parentFragment;
    public boolean isRemoved = false;
    // fragment tag
    public String fragmentTag;
    /**
     * Single fragment told through onCallback(this) when this fragment attaches; registering
     * another one replaces it.
     */
    private MasterFragment onAttachListener;
    private Drawable background;

    public MasterFragmentActivity activity;
    public String TAG = this.getClass().getSimpleName();
    private boolean isRootFragment = false;
    private boolean isActive = false;
    private boolean sideActionsEnabled = false;
    /**
     * Static, so one last known location is shared by every fragment instance rather than kept per
     * screen.
     */
    private static CustomLocation myCurrentLocation;
    private static final String STATIC_TAG = MasterFragment.class.getSimpleName();

    public boolean addToBackStack = false;
    public boolean openInFullScreenView = false;

    /**
     * Group id for every menu item this fragment adds, so onContextItemSelected can ignore items
     * added by other fragments.
     */
    private int contextId = App.generateViewId();

    private LocationManager locationManager;
    private LocationListener locationListener = null;
    /**
     * Minimum time between location updates in milliseconds, passed to both providers in
     * startLocating; 20000 means at most one update every 20 seconds per provider.
     */
    private long locationRequestInterval = 20000L;
    /**
     * When false, startLocating registers nothing even if a listener and activity are present.
     */
    private boolean locateCurrentPosition = true;

    /**
     * Returns the hosting activity while attached; when detached, it falls back to the activity
     * field of the parent fragment, and returns null if there is no parent either.
     */
    public MasterFragmentActivity getMasterFragmentActivity() {
        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            currentActivity = (MasterFragmentActivity) currentActivity;
        } else if (parentFragment != null) {
            currentActivity = parentFragment.activity;
        } else {
            currentActivity = null;
        }
        return (MasterFragmentActivity) currentActivity;
    }

    private int animationState = 0;
    /**
     * These mirror the View layer type constants so callers can pass them to setLayerType without
     * importing View.
     */
    public static final int LAYER_TYPE_NONE = View.LAYER_TYPE_NONE;
    public static final int LAYER_TYPE_SOFTWARE = View.LAYER_TYPE_SOFTWARE;
    public static final int LAYER_TYPE_HARDWARE = View.LAYER_TYPE_HARDWARE;

    public int getAnimationState() {
        return animationState;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps an activity already set by instantiateFragment and only reads getActivity() when
        // none was given.
        if (activity == null) {
            activity = (MasterFragmentActivity) this.getActivity();
        }
        // Runs after instantiate has set the frame, so the options menu is enabled only when this
        // frame or its nearest view pager ancestor has actions.
        boolean hasOptionMenu = hasActions();
        setHasOptionsMenu(hasOptionMenu);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            // Gives the root view a fresh id each time the activity is created.
            view.setId(App.generateViewId());
            AbstractFrame abstractFrame = getAbstractFrame();
            // A Frame supplies its own background and the view loses its padding; any other frame
            // uses the drawable given through setBackground.
            if (abstractFrame instanceof Frame) {
                App.applyBackground(view, ((Frame) abstractFrame).getBackground());
                view.setPadding(0, 0, 0, 0);
            } else {
                App.applyBackground(view, background);
            }
        }
    }

    @Override
    public void onDestroy() {
        context = null;
        activity = null;
        onAttachListener = null;
        background = null;
        previousFragment = null;
        parentFragment = null;
        fragmentTag = null;
        // stopLocating needs both the manager and the listener, so it must run before they are
        // cleared below.
        stopLocating();
        locationManager = null;
        setLocationManager(null);
        locationListener = null;
        setLocationListener(null);
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        // Reloads the content each time a hidden fragment is shown again.
        if (!isHidden) {
            refresh();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Lets a registered fragment react to this one attaching; the base onCallback only logs
        // String payloads, so a fragment passed here has an effect only if a subclass overrides
        // onCallback.
        if (onAttachListener != null) {
            onAttachListener.onCallback(this);
        }
    }

    public void registerOnAttachListener(MasterFragment fragment) {
        onAttachListener = fragment;
    }

    /**
     * Clears the listener only if the caller is the one registered, so a later registration is not
     * dropped by an earlier fragment.
     */
    public void unregisterOnAttachListener(MasterFragment fragment) {
        if (onAttachListener == fragment) {
            onAttachListener = null;
        }
    }

    @Override
    public void onCallback(Object object) {
        if (object instanceof String) {
            CustomLog.v(TAG, "Result from NetworkStateReceiver: " + object);
        }
    }

    /**
     * Reports whether the frame's MODIFIED metadata differs from the value stored on the last
     * call, and stores the new value when it does. With no frame it always returns true.
     */
    public boolean metadataChanged() {
        AbstractFrame abstractFrame = getAbstractFrame();
        if (abstractFrame == null) {
            return true;
        }

        // For a folder, the newest parseable MODIFIED date among its Metadata children is
        // compared; children with no value or an unparseable date are skipped. For example,
        // children dated March 1 and March 5 compare the March 5 value in DateUtils format.
        if (abstractFrame instanceof Folder) {
            Date latestDate = null;
            for (AbstractFrame abstractFrameChild : ((Folder) abstractFrame).getChildren()) {
                if (abstractFrameChild instanceof Metadata) {
                    String tmpModified = ((Metadata) abstractFrameChild).getMetadataValue(Metadata.Item.MODIFIED);
                    if (tmpModified != null) {
                        Date newDate = DateUtils.parse(tmpModified);
                        if (newDate != null) {
                            if (latestDate == null) {
                                latestDate = newDate;
                            } else if (latestDate.before(newDate)) {
                                latestDate = newDate;
                            }
                        }
                    }
                }
            }
            if (latestDate != null) {
                String newModified = DateUtils.format(latestDate);
                return modifiedDateChanged(newModified);
            }
        }
        // Reached for non-folders, or for folders whose children gave no date; the root metadata's
        // MODIFIED value is then used, and a missing root metadata counts as unchanged.
        final Metadata metadata = abstractFrame.getRootMetadata();
        if (metadata == null) {
            return false;
        }
        String newModified = metadata.getMetadataValue(Metadata.Item.MODIFIED);
        return modifiedDateChanged(newModified);
    }

    /**
     * Equal strings mean unchanged; anything else is stored and counted as a change. Because the
     * check requires a stored non-null value, a null stored value reports a change on every call,
     * even when newModified is null too.
     */
    private boolean modifiedDateChanged(String newModified) {
        boolean changed;
        if (getModified() != null && getModified().equals(newModified)) {
            changed = false;
        } else {
            setModified(newModified);
            changed = true;
        }
        return changed;
    }

    /**
     * Returns the frame only when it is an instance of the given class, and null otherwise,
     * including when there is no frame.
     */
    public AbstractFrame getAbstractFrameOfInstance(Class<?> instanceOf) {
        return instanceOf.isInstance(getAbstractFrame()) ? (getAbstractFrame()) : null;
    }

    public static MasterFragment instantiate(final Context context, final String fname) {
        // With no frame the folder unwrapping and lookup do nothing, so this always creates a new
        // fragment of the named class with no frame set.
        return instantiate(context, fname, (AbstractFrame) null);
    }

    public static MasterFragment instantiate(Context context, final AbstractFrame abstractFrame) {
        // The layout name is used as the fragment class name passed to Fragment.instantiate; a
        // null frame or a frame without a layout gives null.
        if (abstractFrame != null && abstractFrame.getLayout() != null) {
            return instantiate(context, abstractFrame.getLayout().getName(), abstractFrame);
        }
        return null;
    }


    private static MasterFragment instantiate(final Context context, final String fname, final AbstractFrame argsObject) {
        MasterFragment fragment = null;
        AbstractFrame abstractFrameChild = handleFoldersShowSingleSam(argsObject, null, context);
        // With no parent fragment, findFragment never searches, so this path always creates a new
        // instance.
        Fragment tmpFragment = findFragment(abstractFrameChild, null);
        if (tmpFragment instanceof MasterFragment) {
            fragment = (MasterFragment) tmpFragment;
        } else {
            tmpFragment = MasterFragment.instantiateFragment(context, fname);
            if (tmpFragment instanceof MasterFragment) {
                if (abstractFrameChild != null) {
                    ((MasterFragment) tmpFragment).setAbstractFrame(abstractFrameChild);
                }
                fragment = (MasterFragment) tmpFragment;
            }

        }
        return fragment;
    }

    public static MasterFragment instantiate(final MasterFragment parentFragment, final AbstractFrame argsObject) {
        return instantiate(parentFragment, argsObject, true);
    }

    public static MasterFragment instantiate(final MasterFragment parentFragment, final AbstractFrame argsObject, boolean skip) {
        MasterFragment fragment = null;
        if (parentFragment != null && argsObject != null) {
            MasterFragment tmpParent = null;
            // A fragment that is not itself a view pager is placed under its nearest view pager
            // ancestor, searched from its own parent upward, so recycling by tag and menus work at
            // the pager level.
            if (!(parentFragment instanceof ViewPagerFragment)) {
                tmpParent = parentFragment.getViewPagerFragmentParent(parentFragment.parentFragment);
            }
            fragment = instantiate(argsObject, tmpParent != null ? tmpParent : parentFragment, skip);
            // A recycled fragment keeps the previousFragment it already had; only a fresh or
            // unlinked one points back to the fragment that opened it.
            if (fragment != null && fragment.previousFragment == null) {
                fragment.previousFragment = parentFragment;
            }
        }
        return fragment;
    }


    private static MasterFragment instantiate(final AbstractFrame argsObject, final MasterFragment parentFragment, boolean skip) {
        AbstractFrame abstractFrameChild = argsObject;
        abstractFrameChild = handleFoldersShowSingleSam(abstractFrameChild, parentFragment, null);
        // With skip set, a non-folder Frame holding exactly one child is bypassed, and the
        // fragment is built for the child. The child inherits the frame's title when it has none;
        // for example, a frame titled "News" whose only child is untitled yields a fragment whose
        // frame is titled "News".
        if (skip && abstractFrameChild instanceof Frame && !(abstractFrameChild instanceof Folder) && ((Frame) abstractFrameChild).hasJustOneChild()) {
            // if a frame has a single child, create the child's fragment directly
            AbstractFrame abstractFrameAbstractChild = ((Frame) abstractFrameChild).getSingleChild();
            if (abstractFrameAbstractChild.title == null) {
                abstractFrameAbstractChild.title = ((Frame) abstractFrameChild).getTitle();
            }
            if (abstractFrameAbstractChild instanceof Frame && ((Frame) abstractFrameAbstractChild).hasJustOneChild()) {
                // A nested single-child frame goes back through the public overload, which again
                // resolves the view pager ancestor and sets previousFragment; the title is handed
                // down one level per step.
                return instantiate(parentFragment, abstractFrameAbstractChild, skip);
            } else {
                abstractFrameChild = abstractFrameAbstractChild;
            }
        } else if (abstractFrameChild instanceof Metadata) {
            // Metadata entries are replaced by their loaded content, which can be null.
            abstractFrameChild = ContentProvider.getContentImmediately(((Metadata) abstractFrameChild));
        }

        Fragment tmpFragment = null;

        // A live fragment already showing this frame is returned as it is, without setting its
        // frame or parent again.
        if (parentFragment.activity instanceof FragmentActivity && abstractFrameChild != null) {
            tmpFragment = findFragment(abstractFrameChild, parentFragment);
            if (tmpFragment instanceof MasterFragment) {
                return (MasterFragment) tmpFragment;
            }
        }

        // A metadata entry whose content could not be read leaves no frame, and so no fragment.
        if (tmpFragment == null && abstractFrameChild != null) {
            if (parentFragment.context != null) {

                // Phone, SMS and sync frames start an action and never get a fragment, so the
                // caller receives null.
                if (abstractFrameChild instanceof Phone) {
                    handlePhone((Phone) abstractFrameChild, parentFragment);
                    return null;
                } else if (abstractFrameChild instanceof Sms) {
                    handleSms((Sms) abstractFrameChild, parentFragment);
                    return null;
                } else if (abstractFrameChild instanceof Sync) {
                    handleSync((Sync) abstractFrameChild, parentFragment);
                    return null;
                } else if (abstractFrameChild instanceof Http && handleHttp((Http) abstractFrameChild, parentFragment)) {
                    return null;
                }

                tmpFragment = MasterFragment.instantiateFragment(parentFragment.activity, abstractFrameChild.getLayout().getName());
            } else {
                CustomLog.e(STATIC_TAG, "No Context provided.");
            }
        }

        MasterFragment fragment = null;
        // The frame and parent are set only on a newly created fragment; if creation failed or the
        // frame was null, the result is null.
        if (tmpFragment instanceof MasterFragment && abstractFrameChild != null) {
            ((MasterFragment) tmpFragment).setAbstractFrame(abstractFrameChild);
            ((MasterFragment) tmpFragment).parentFragment = parentFragment;
            fragment = (MasterFragment) tmpFragment;
        }
        return fragment;
    }


    private static Fragment instantiateFragment(final MasterFragmentActivity activity, final String fname) {
        // Fragment.instantiate creates the class by name; the activity is set before attachment so
        // onCreate keeps it.
        Fragment fragment = Fragment.instantiate(activity, fname);
        ((MasterFragment) fragment).activity = activity;
        return fragment;
    }

    private static Fragment instantiateFragment(final Context context, final String fname) {
        Fragment fragment = Fragment.instantiate(context, fname);
        return fragment;
    }

    /**
     * Recycling only happens under a ViewPagerFragment parent; for any other parent, or a null
     * frame, the result is null. The activity-level lookup by tag is tried first, then the
     * parent's child fragment manager, and each candidate must pass checkFragment.
     */
    private static MasterFragment findFragment(final AbstractFrame abstractFrame, final MasterFragment parentFragment) {
        MasterFragment fragment = null;
        if (abstractFrame == null) {
            fragment = null;
        } else if (parentFragment instanceof ViewPagerFragment) {
            Fragment tmpFragment = MainFragmentActivity.findFragmentByTag(abstractFrame);
            if (MasterFragment.checkFragment(tmpFragment, parentFragment)) {
                fragment = (MasterFragment) tmpFragment;
            } else {
                tmpFragment = MainFragmentActivity.findFragmentByTag(abstractFrame, parentFragment.getChildFragmentManager());
                if (MasterFragment.checkFragment(tmpFragment, parentFragment)) {
                    fragment = (MasterFragment) tmpFragment;
                }
            }
        }
        return fragment;
    }

    /**
     * A candidate is reused only when it and its parent both have views, and, for a view pager,
     * when it still holds pages. Candidates failing on a missing view are removed so they are not
     * found again; an empty view pager is rejected but left in place.
     */
    private static boolean checkFragment(Fragment fragment, Fragment parentFragment) {
        boolean recycled;
        if (!(fragment instanceof MasterFragment)) {
            recycled = false;
        } else if (parentFragment.getView() == null) {
            ((MasterFragment) fragment).remove();
            recycled = false;
        } else if (fragment.getView() == null) {
            ((MasterFragment) fragment).remove();
            recycled = false;
        } else if (fragment instanceof ViewPagerFragment && ((ViewPagerFragment) fragment).getFragments().isEmpty()) {
            recycled = false;
        } else {
            recycled = true;
            CustomLog.i(STATIC_TAG, "Fragment: " + ((MasterFragment) fragment).getFragmentTag() + " recycled.");
        }
        return recycled;
    }

    /**
     * A folder flagged showSingleSam with exactly one child is replaced by that child's loaded
     * content. The content records the folder as its original, the metadata's parent is set to the
     * folder, and the folder's actions are added as parent actions. In every other case, including
     * content that fails to load, the input is returned unchanged.
     */
    private static AbstractFrame handleFoldersShowSingleSam(AbstractFrame abstractFrame, MasterFragment parentFragment, Context context) {
        AbstractFrame abstractFrameChild = abstractFrame;
        if (abstractFrameChild instanceof Folder && ((Folder) abstractFrameChild).showSingleSam) {
            // Either a parent fragment or a context is required; without both, the folder is
            // logged and returned as it is.
            if (parentFragment == null && context == null) {
                CustomLog.e(STATIC_TAG, "No context to create fragment: " + abstractFrameChild.getTitle());
            } else {
                Folder folder = (Folder) abstractFrameChild;
                ArrayList<AbstractFrame> children = folder.getChildren();
                if (children.size() == 1) {
                    Metadata metadata = (Metadata) children.get(0);
                    SamContent samContent = ContentProvider.getContentImmediately(metadata);
                    if (samContent != null) {
                        samContent.setOriginal(abstractFrameChild);
                        metadata.parent = folder;
                        for (AbstractAction action : folder.getActions()) {
                            samContent.addParentAction(action);
                        }
                        abstractFrameChild = samContent;
                    }
                }
            }
        }
        return abstractFrameChild;
    }

    private static boolean handleHttp(Http abstractFrame, MasterFragment parentFragment) {
        boolean handled = false;

        String uri = abstractFrame.getContentOrUrl();
        if (uri != null) {
            // Scheme prefixes are compared case-sensitively, so "MAILTO:" is not handled here.
            if (uri.startsWith("mailto:")) {
                HttpHandler.handleMailTo(parentFragment.activity, uri);
                handled = true;
            } else if (uri.startsWith("tel:")) {
                HttpHandler.handleTelLink(parentFragment.activity, uri);
                handled = true;
            } else if (uri.startsWith("sms:")) {
                HttpHandler.handleSmsLink(parentFragment.activity, uri);
                handled = true;
            }
        }

        return handled;
    }

    private static void handlePhone(final Phone phone, MasterFragment parentFragment) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call;
            // failures such as no dialer app are printed, not thrown.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phone.number));
            parentFragment.activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void handleSms(final Sms sms, MasterFragment parentFragment) {
        try {
            Uri smsUri = Uri.parse("sms:" + sms.getReceiver());
            // The "sms_body" extra pre-fills the message text in the messaging app opened for the
            // receiver.
            Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);
            intent.putExtra("sms_body", sms.getMessage());
            parentFragment.activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void handleSync(final Sync sync, MasterFragment parentFragment) {
        // Builds a SyncTask through the Reflection helper, passing the activity as the
        // FragmentActivity argument, and starts it at once.
        SyncTask syncTask = Reflection.newInstance(parentFragment.context, SyncTask.class, FragmentActivity.class, parentFragment.activity);
        syncTask.start();
    }


    public MasterFragment getRootParentFragment() {
        // Follows parentFragment links up to the fragment with no parent, which may be this one.
        return parentFragment != null ? parentFragment.getRootParentFragment() : this;
    }


    public void setSwipeable(final boolean swipeable) {
        AbstractFrame abstractFrame = getAbstractFrame();
        if (abstractFrame != null) {
            abstractFrame.swipeable = swipeable;
        }
    }

    public boolean isSwipeable() {
        AbstractFrame abstractFrame = getAbstractFrame();
        // Without a frame, a fragment counts as swipeable.
        return (abstractFrame != null ? abstractFrame.swipeable : true);
    }


    @Override
    public void onOptionsMenuClosed(final Menu menu) {
        // Closing the options menu also closes the side actions panel, but only when side actions
        // were enabled with setSideActions.
        if (sideActionsEnabled) {
            Activity activity = getActivity();
            if (activity instanceof MainFragmentActivity) {
                ((MainFragmentActivity) activity).closeSideActions();
            }
        }
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // The menu is shown only if the fragment also has actions, so an action-less fragment
        // never shows a menu.
        boolean tmpMenuVisible = menuVisible && hasActions();
        super.setMenuVisibility(tmpMenuVisible);
        if (tmpMenuVisible && getView() != null) {
            // The menu is invalidated later on the view's queue; the activity is checked at run
            // time because onDestroy may have cleared it by then.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (activity != null) {
                        activity.supportInvalidateOptionsMenu();
                    }
                }
            });
        }
    }

    public boolean sideActionsEnabled() {
        return sideActionsEnabled;
    }

    public void setSideActions(boolean sideActions) {
        sideActionsEnabled = sideActions;
    }

    /**
     * True when this frame has actions, or when the nearest view pager ancestor does, so a page
     * with no actions of its own still shows the pager's menu.
     */
    public boolean hasActions() {
        boolean result = true;
        AbstractFrame abstractCanvas = getAbstractFrame();
        if (abstractCanvas == null || !abstractCanvas.hasActions()) {
            ViewPagerFragment vpFragment = getViewPagerFragmentParent();
            if (vpFragment == null || !vpFragment.hasActions()) {
                result = false;
            }
        }
        return result;
    }


    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Only the active fragment or a view pager rebuilds the menu, so inactive pages do not
        // overwrite the visible one.
        if (isActive() || this instanceof ViewPagerFragment) {
            menu.clear();
            prepareOptionsMenu(menu);
        }
    }

    /**
     * Shows the action items already added by the parent view pager together with the local ones.
     *
     * @param menu the options menu
     */
    protected void prepareOptionsMenu(final Menu menu) {
        if (isActive() || this instanceof ViewPagerFragment) {
            // Inside a view pager, the pager first clears the menu and adds its own items, then
            // this fragment appends its items; for example, a pager action "Refresh" is listed
            // before a page action "Edit".
            if (parentFragment instanceof ViewPagerFragment) {
                parentFragment.prepareOptionsMenu(menu);
            } else {
                menu.clear();
            }
            prepareMenu(menu, getAbstractFrame());
        }
    }

    /**
     * Adds the valid side actions of the given frame to the activity.
     *
     * @param t the frame holding the side actions.
     */


    protected void prepareSideMenu(final AbstractFrame t) {
        // The frame must be a Frame when it reports side actions, since its side field is read;
        // only actions valid for this fragment and frame are added.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainFragmentActivity && t.hasSideActions()) {
            for (ActionInterface actionInterface : ((Frame) t).side.getActions()) {
                if (actionInterface.isValid(this, t)) {
                    ((MainFragmentActivity) activity).addSideAction(actionInterface);
                }
            }
        }
    }

    /**
     * Invalid actions are skipped; sub-menu actions are grouped by their resolved sub-menu name.
     * The map keeps one sub-menu per name, so two actions both named "Share" end up in a single
     * "Share" sub-menu.
     */
    private void prepareMenu(final Menu menu, final AbstractFrame t) {
        if (t != null && t.hasActions()) {
        	Map<String,SubMenu> subMenus = new HashMap<>();
            for (ActionInterface actionInterface: t.getActions()) {
                if (actionInterface.isValid(this,t)) {
                	if (actionInterface.isSubMenu()) {
                    	String subMenuName = App.getStringResource(actionInterface.getSubMenuName());
                    	SubMenu subMenu = subMenus.get(subMenuName);
                    	if (subMenu == null) {
                    		subMenu = menu.addSubMenu(0,0, 0, subMenuName);
                    		subMenus.put(subMenuName,subMenu);
                        }
                		addMenuItem(subMenu, actionInterface);
                    } else {
                		addMenuItem(menu, actionInterface);
                    }
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        return onOptionsItemSelected(menuItem, getAbstractFrame());
    }

    public boolean onOptionsItemSelected(final MenuItem menuItem, AbstractFrame t) {
        boolean handled = false;
        // A parent view pager handles the item first; only if it returns false are this frame's
        // actions checked.
        if (parentFragment instanceof ViewPagerFragment && (parentFragment).onOptionsItemSelected(menuItem, parentFragment.getAbstractFrame())) {
            handled = true;
        } else if (t != null && t.hasActions()) {
            for (AbstractAction action : t.getActions()) {
                // The first action whose id matches is executed, and its return value is the
                // result; ids with no matching action return false.
                if (menuItem.getItemId() == action.getActionId()) {
                    handled = (action.execute(this, t));
                    break;
                }
            }
        }
        return handled;
    }

    protected void addMenuItem(Menu menu, ActionInterface action) {
        // Action bar items are always shown as icons in the bar; when the action has an icon, the
        // bundled add drawable is set as the item's icon.
        if (action.isActionBarItem()) {
            MenuItem menuItem = menu.add(contextId, action.getActionId(), 0, App.getStringResource(action.getTitle()));
            MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (action.getIcon() != null) {
                menuItem.setIcon(getResources().getDrawable(R.drawable.ic_add_black_24dp));
            }
        } else {
            menu.add(contextId, action.getActionId(), 0, App.getStringResource(action.getTitle()));

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        AbstractFrame abstractFrame = getAbstractFrame();
        // Context menus are built only for folder frames shown in a list or grid, and only when
        // the long-pressed row holds a frame and the folder has actions.
        if (abstractFrame instanceof Folder && v instanceof AbsListView) {
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final AbsListView absListView = (AbsListView) v;
            ListAdapter listAdapter = absListView.getAdapter();
            final Object object = listAdapter.getItem(adapterContextMenuInfo.position);
            if (object instanceof AbstractFrame && abstractFrame != null && abstractFrame.hasActions()) {
                // Only metadata actions from the folder are offered per row; the item actions of
                // the canvas follow.
                for (ActionInterface action : abstractFrame.getActions()) {
                    if (action instanceof AbstractMetadataAction) {
                        addMenuItem(menu, action);
                    }
                }
                if (((Canvas) abstractFrame).item != null) {
                    for (ActionInterface action : ((Canvas) abstractFrame).item.actions) {
                        addMenuItem(menu, action);
                    }
                }
            }

        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item clicks reach every fragment; items from another fragment's group are
        // rejected so only the fragment that built the menu acts on them.
        if (item.getGroupId() != contextId) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int pos = adapterContextMenuInfo.position;
        View view = adapterContextMenuInfo.targetView;
        // The row is found through the target view's parent list; a detached view, a non-list
        // parent or a negative position ends handling.
        if (view == null || !(view.getParent() instanceof AbsListView) || pos < 0) {
            return false;
        }
        AbsListView absListView = (AbsListView) view.getParent();
        ListAdapter listAdapter = absListView.getAdapter();
        final Object object = listAdapter.getItem(pos);
        if (!(object instanceof AbstractFrame)) {
            return false;
        }

        final AbstractFrame parentAbstractFrame = getAbstractFrame();
        if (parentAbstractFrame != null && parentAbstractFrame.hasActions()) {
            // A folder action matching the item id runs on the long-pressed row's frame rather
            // than on the folder.
            for (AbstractAction action : parentAbstractFrame.getActions()) {
                if (item.getItemId() == action.getActionId()) {
                    action.execute(this, (AbstractFrame) object);
                    return true;
                }
            }
        }
        if (parentAbstractFrame instanceof Canvas) {
            if (((Canvas) parentAbstractFrame).item != null) {
                for (AbstractAction action : ((Canvas) parentAbstractFrame).item.actions) {
                    // take the first action
                    action.execute(this, (AbstractFrame) object);
                    return true;
                }
            }
        }
        return false;
    }

    public ViewPagerFragment getViewPagerFragmentParent() {
        return parentFragment != null ? getViewPagerFragmentParent(parentFragment) : null;
    }

    /**
     * Walks up the parentFragment chain and returns the first ViewPagerFragment. It stops with
     * null when the chain ends, or when a fragment is listed as its own parent, which would
     * otherwise loop.
     */
    private ViewPagerFragment getViewPagerFragmentParent(MasterFragment parentFragment) {
        if (parentFragment != null && this != parentFragment) {
            if (parentFragment instanceof ViewPagerFragment) {
                return ((ViewPagerFragment) parentFragment);
            } else if (parentFragment.parentFragment != null) {
                return parentFragment.getViewPagerFragmentParent(parentFragment.parentFragment);
            }
        }
        return null;
    }

    /**
     * The tag is the frame's toString and is cached in fragmentTag, so the same tag is returned
     * after the frame is gone; with neither, the fragment's own toString is used.
     */
    public String getFragmentTag() {
        String tag;
        if (getAbstractFrame() != null) {
            tag = getAbstractFrame().toString();
            fragmentTag = tag;
        } else if (fragmentTag != null) {
            tag = fragmentTag;
        } else {
            tag = toString();
        }
        return tag;
    }

    public String getTitle() {
        AbstractFrame t = getAbstractFrame();
        return t == null ? null : t.getTitle();
    }

    public String getFrameChildTitle() {
        return getAbstractFrame() != null ? getAbstractFrame().getTitle() : null;
    }


    /**
     * The base fragment reports no visible child fragment.
     */
    public Fragment getVisibleFragment() {
        return null;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    @Override
    public void onFragmentActive() {
        CustomLog.i(TAG, "Fragment [" + this + "] is active: " + getFragmentTag());
        // Setting the flag before setMenuVisibility matters, because menu preparation runs only
        // for active fragments.
        isActive = true;
        setMenuVisibility(true);
        setTitle();
    }

    @Override
    public void onFragmentActiveDelayed() {

    }

    @Override
    public void onFragmentInactive() {
        CustomLog.i(TAG, "Fragment [" + this + "] is inactive: " + getFragmentTag());
        // Only the flag is cleared; the menu stays as it is until another fragment becomes active.
        isActive = false;
    }


    @Override
    public void onFragmentInactiveDelayed() {

    }


    protected void setTitle() {
        MasterFragmentActivity masterFragmentActivity = getMasterFragmentActivity();
        // A MainFragmentActivity may set a custom title for the frame; only when it declines is
        // the action bar title set from the frame title. Other activity types get no title change.
        if ((masterFragmentActivity instanceof MainFragmentActivity) && !((MainFragmentActivity) masterFragmentActivity).setCustomTitle(getAbstractFrame())) {
            masterFragmentActivity.setActionBarTitle(getTitle());
        }
    }


    public void onAnimationEnd() {

    }

    public boolean sameAs(MasterFragment fragment) {
        String tag1, tag2;
        // Two fragments are the same only when they are of the same class and have equal non-null
        // tags, so two screens of one class showing different frames differ.
        boolean sameClass = fragment != null && getClass().equals(fragment.getClass());
        if (!sameClass || (tag2 = fragment.getFragmentTag()) == null ||
                (tag1 = getFragmentTag()) == null || !tag1.equals(tag2)) {
            return false;
        }

        return true;
    }

    @SuppressLint("NewApi")
    public void setLayerType(int layerType) {
        // Layer types exist only from Honeycomb on, and need a view to apply to.
        if (App.availableInAPI(Build.VERSION_CODES.HONEYCOMB) && getView() != null) {
            getView().setLayerType(layerType, null);
        }
    }

    /**
     * Removes this fragment from its fragment manager and also from its child manager, each only
     * when the manager holds a fragment with this tag. isRemoved is set if either removal ran.
     */
    public void remove() {
        FragmentManager fragmentManager = getFragmentManager();
        if (FragmentManagerUtils.containsFragment(fragmentManager, getFragmentTag())) {
            previousFragment = null;
            fragmentManager.beginTransaction().remove(this).commit();
            CustomLog.v(STATIC_TAG, "Removing fragment: " + toString());
            isRemoved = true;
        } else {
            CustomLog.v(STATIC_TAG, "Error removing fragment: " + toString());
        }
        // Since support library 24 a fragment without host (never or no longer attached) throws
        // on getChildFragmentManager(); it has no child manager to search.
        fragmentManager = getHost() != null ? getChildFragmentManager() : null;
        if (FragmentManagerUtils.containsFragment(fragmentManager, getFragmentTag())) {
            previousFragment = null;
            fragmentManager.beginTransaction().remove(this).commit();
            CustomLog.v(STATIC_TAG, "Removing fragment: " + toString());
            isRemoved = true;
        } else {
            CustomLog.v(STATIC_TAG, "Error removing fragment from child fragmentmanager : " + toString());
        }

    }


    public void removeDelayed(final long millis) {
        // The activity is captured now; if the fragment is already detached, nothing is scheduled.
        final Activity activity = getActivity();
        if (activity != null) {
            new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    try {
                        // Removal only happens while the activity's state is before PAUSED;
                        // otherwise it is skipped and logged. Any failure is logged rather than
                        // thrown on the main looper.
                        if (((MasterFragmentActivity) activity).getState().getStateAsInt() < MasterFragmentActivity.ActivityState.PAUSED.getStateAsInt()) {
                            MasterFragment.this.remove();
                        } else {
                            Log.e(TAG,"WE PREVENTED REMOVE SINCE IN WRONG ACTIVITY STATE ");
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }
            }, millis);
        }
    }


    protected void startLocating() {
        // Existing updates are removed first so the same listener is not registered twice.
        stopLocating();
        if (locateCurrentPosition && activity != null && locationListener != null) {
            if (locationManager == null) {
                locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            }
            // Both GPS and network updates are requested with a minimum distance of 0, so any
            // movement can trigger an update once the interval has passed.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationRequestInterval, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationRequestInterval, 0, locationListener);
            // The map's my-location layer follows the location updates, on here and off in
            // stopLocating.
            GoogleMap googleMap = getMap();
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
            }
        }
    }

    protected void stopLocating() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            GoogleMap googleMap = getMap();
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(false);
            }
        }
    }


    public static CustomLocation getCurrentLocation() {
        return myCurrentLocation;
    }

    public static void setMyCurrentLocation(CustomLocation myCustomLocation) {
        MasterFragment.myCurrentLocation = myCustomLocation;
    }

    protected void setLocationManager(LocationManager locationManager) {
        this.locationManager = locationManager;

    }

    protected void destroyLocationListener() {
        locationListener = null;
    }

    /**
     * Only the first non-null listener is kept; to replace it, call destroyLocationListener first.
     */
    protected void setLocationListener(LocationListener locationListener) {
        if (this.locationListener == null) {
            this.locationListener = locationListener;
        }
    }

    protected void setLocationRequestInterval(long interval) {
        locationRequestInterval = interval;
    }


    protected void setLocateMyLocation(boolean locateMyLocation) {
        locateCurrentPosition = locateMyLocation;
    }


    public void setBackground(Drawable background) {
        this.background = background;
    }


    public void makeToast(int resourceId, int duration) {
        // Toasts and dialogs appear only for the active fragment, so hidden pages stay silent.
        if (isActive()) {
            MasterFragmentActivity.makeToast(resourceId, duration, activity);
        }
    }

    public void makeToast(String message, int duration) {
        if (isActive()) {
            MasterFragmentActivity.makeToast(message, duration, activity);
        }
    }


    public void showDialog(DialogFragment.Builder builder) {
        if (isActive() && builder != null) {
            builder.build().show(this);
        }
    }

    protected boolean isFullscreen() {
        // Full screen means the activity's action bar is transparent and its status bar is hidden.
        return (activity != null && activity instanceof MasterFragmentActivity && (activity).isActionBarTransparent() && (!(activity).isStatusBarVisible()));
    }

    public void setRootFragment(boolean isRootFragment) {
        this.isRootFragment = isRootFragment;
    }

    public boolean isRootFragment() {
        return this.isRootFragment;
    }

    public int getTabbarHeight() {
        // Only pages of a view pager report the pager's tab bar height; every other fragment
        // reports 0.
        return (parentFragment instanceof ViewPagerFragment) ? parentFragment.getTabbarHeight() : 0;
    }

    @Override
    public void refreshBadge() {
        // Badge refreshes are forwarded to a parent view pager; with any other parent nothing
        // happens.
        if (parentFragment instanceof ViewPagerFragment) {
            parentFragment.refreshBadge();
        }
    }

    public void reset() {

    }


    /**
     * The base fragment does not consume the back press.
     */
    public boolean onBackPressed() {
        return false;
    }
}
