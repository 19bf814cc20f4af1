package com.zalvovo.app.utils;

import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.zalvovo.app.App;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.adapter.PagerAdapterInterface;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.fragments.WebViewFragment;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.List;

/**
 * Static helpers that swap MasterFragments by hiding the current one and then showing or adding
 * the next. Hidden fragments stay in the FragmentManager, so back can show them again.
 */
public class ReplaceFragment {

    private static final String TAG = ReplaceFragment.class.getSimpleName();

    /**
     * This Method runs in the Main Thread!
     * <p/>
     * The newFragment become the parent fragment if there is a parent fragment (root fragment of the ViewPager),
     * if not, the fragment will be added directly.
     * <p/>
     * In addition, we store a reference to the previous fragment, this will be used in case of calling the back function (to know where to go)
     *
     * @param activity
     * @param currentFragment
     * @param newFragment
     */
    public static void put(MasterFragment currentFragment, MasterFragment newFragment, MasterFragmentActivity activity) {
        // For full-screen fragments, the current fragment is swapped for its root parent before
        // previousFragment is set. Back from the new fragment then returns to the root, not to the
        // page inside the pager.
        if (checkArguments(currentFragment, newFragment)) {
            // Check if the fragment should be displayed on the whole screen or inside the viewPager
            if (newFragment.openInFullScreenView) {
                // The new Fragment should be displayed on the whole screen, use the root parent fragment as current
                currentFragment = currentFragment.getRootParentFragment();
            }

            // Store reference for newFragment to currentFragment
            newFragment.previousFragment = currentFragment;

            // The pager path is tried first. Only when it declines is the fragment added to the
            // activity container, and only that path fires the active/inactive listeners here.
            if (!putViaFragmentViewPager(currentFragment, newFragment)) {
                // If cannot add via ViewPagerFragment, add directly
                replaceFragment(currentFragment, newFragment, Operation.ADD, activity);
                changeActiveFragmentListener(currentFragment, newFragment);
            }

            // When getting a new Fragment, update the ActionBar options
            activity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Puts the newFragment inside its ViewPagerFragment parent, if it has one and
     * should not be opened in full screen.
     *
     * @param currentFragment
     * @param newFragment
     * @return true if the fragment was put via the ViewPagerFragment
     */
    private static boolean putViaFragmentViewPager(MasterFragment currentFragment, MasterFragment newFragment) {
        boolean add = false;

        // Get ViewPagerFragment parent
        ViewPagerFragment viewPagerFragment = newFragment.getViewPagerFragmentParent();

        // The pager handles the swap only for a fragment that has a pager parent and is not full
        // screen, and only when the current fragment is not the pager itself.
        if (viewPagerFragment != null && !newFragment.openInFullScreenView && currentFragment != viewPagerFragment) {
            viewPagerFragment.replaceFragment(currentFragment, newFragment, false);
            add = true;
        }

        return add;
    }

    /**
     * Send listener for newFragment added and currentFragment (now hidden)
     *
     * @param currentFragment
     * @param newFragment
     */
    public static void changeActiveFragmentListener(MasterFragment currentFragment, MasterFragment newFragment) {
        // Inactive is sent before active. Either fragment may be null and is then skipped.
        if (currentFragment != null) {
            currentFragment.onFragmentInactive();
        }
        if (newFragment != null) {
            newFragment.onFragmentActive();
        }
    }

    public static void returnToHome(final MasterFragmentActivity activity) {
        // Fragment transactions and view changes must run on the main thread. Called from there,
        // this runs at once; otherwise it returns before the switch happens.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runOnUiReturnToHome(activity);

            }
        });

    }

    public static void runOnUiReturnToHome(MasterFragmentActivity activity) {

        List<MasterFragment> fragments = activity.getFragments();
        // Get active fragment
        MasterFragment currentFragment = null;
        // Only the first active fragment is considered. If it is a root fragment, going home only
        // resets its pager to the first tab, with no transaction.
        for (MasterFragment fragment : fragments) {
            if (fragment.isActive()) {
                currentFragment = fragment;
                if (currentFragment.isRootFragment()) {
                    selectTab(currentFragment, 0);
                    return;
                } else {
                    break;
                }
            }
        }

        // Get root fragment
        MasterFragment newFragment = null;
        // Picks the first root fragment; if none is root, the last non-null fragment in the list
        // is used.
        for (MasterFragment fragment : fragments) {
            if (fragment != null) {
                newFragment = fragment;
                if (newFragment.isRootFragment()) {
                    break;
                }
            } else {
                CustomLog.e(TAG, "fragment is null");
            }
        }

        selectTab(newFragment, 0);

        // currentFragment is null when no fragment is active. replaceFragment then logs and does
        // nothing, but the listeners below still fire for newFragment.
        replaceFragment(currentFragment, newFragment, Operation.BACK, activity);

        // Warns the two fragments
        changeActiveFragmentListener(currentFragment, newFragment);

        if (currentFragment != null) {
            // Unlike onBack, the fragment left here is always removed, after 800 ms, rather than
            // kept hidden.
            currentFragment.removeDelayed(800L);
        }
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * This Method must run in the Main Thread!
     * <p/>
     * Go back to the previous fragment and free memory if needed.
     *
     * @param activity
     */
    public static void back(MasterFragmentActivity activity) {
        // Navigation happens first. The memory cleanup starts afterwards on a background task and
        // may remove hidden fragments that are neither root nor active.
        onBack(activity);
        freeMemory(activity);
    }

    public static void onBack(MasterFragmentActivity activity) {
        // Get active fragment
        MasterFragment currentFragment = null;
        List<MasterFragment> fragments = activity.getFragments();
        for (MasterFragment fragment : fragments) {
            if (fragment != null) {
                if (fragment.isActive()) {
                    currentFragment = fragment;
                    break;
                }
            } else {
                CustomLog.e(TAG, "fragment is null");
            }
        }

        // Back is consumed in this order: a pager that can go back inside itself, then root
        // fragments, which ignore it, then a WebView with history, and only then the switch to
        // previousFragment.
        if (currentFragment == null) {
            CustomLog.e(TAG, "currentFragment is null");
            return;
        }

        // SPECIAL: First check if is a ViewPagerFragment
        if (currentFragment instanceof ViewPagerFragment
                && ((ViewPagerFragment) currentFragment).goBack(PagerAdapterInterface.AnimationType.RIGHT_SHIFT)) {
            return;
        }

        // Check if the fragment is not "root fragment"
        if (currentFragment.isRootFragment()) {
            return;
        }

        MasterFragment newFragment = currentFragment.previousFragment;

        if (currentFragment.previousFragment != null) {
            // canGoBack also performs the WebView back step when history exists, so the fragment
            // swap only happens once the WebView has nothing left to go back to.
            if (!canGoBack(currentFragment)) {
                replaceFragment(currentFragment, newFragment, Operation.BACK, activity);
                // Warns the two fragments
                changeActiveFragmentListener(currentFragment, newFragment);
                // Only WebView fragments showing an Http frame are removed after leaving them.
                // Other fragments stay hidden and are shown again if revisited.
                if (currentFragment instanceof WebViewFragment) {
                    AbstractFrame abstractFrame = currentFragment.getAbstractFrame();
                    if (abstractFrame instanceof Http) {
                        currentFragment.removeDelayed(800L);
                    }
                }
            }
        }
    }

    /**
     * @param fragment to be analyze
     * @return true if can go back in navigation project fragment
     */
    public static boolean canGoBack(MasterFragment fragment) {
        // If the currentFragment is a WebView...go back
        boolean goBack = false;
        // Has a side effect: when the WebView has history it is navigated back, and true means
        // that step consumed the back press.
        if (fragment instanceof WebViewFragment) {
            if (((WebViewFragment) fragment).canGoBack()) {
                ((WebViewFragment) fragment).goBack();
                goBack = true;
            }
        }
        return goBack;
    }

    /**
     * Replace current fragment with new fragment.
     *
     * @param currentFragment
     * @param newFragment
     * @param operation       ADD or BACK
     * @param activity
     */
    public static void replaceFragment(MasterFragment currentFragment, MasterFragment newFragment, Operation operation, MasterFragmentActivity activity) {
        // A null activity, a null fragment or a container that is not a ViewGroup ends the call
        // without a transaction. Only the null fragments are logged.
        if (activity == null) {
            return;
        }

        if (currentFragment == null) {
            CustomLog.e(TAG, "Unable to replace Fragment: currentFragment is null");
        } else if (newFragment == null) {
            CustomLog.e(TAG, "Unable to replace Fragment: newFragment is null");
        } else {

            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            View fragmentContainer = activity.getContainerView();
            if (!(fragmentContainer instanceof ViewGroup)) {
                return;
            }
            ViewGroup containerView = (ViewGroup) fragmentContainer;
            // Committed with commitAllowingStateLoss, so it does not throw after the activity
            // saved its state, but the change may be lost when the activity is restored.
            FragmentTransaction ft = fragmentManager.beginTransaction();

            // Create animation like an Activity animation
            switch (operation) {
                case ADD:
                    ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                default:
                    ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
                    break;
            }

            // Hide current Fragment
            ft.hide(currentFragment);

            // Add or Show newFragment
            if (fragmentManager.getFragments().contains(newFragment)) {
                // A fragment already known to the manager is shown, not added again, since adding
                // the same instance twice throws IllegalStateException. This is what lets back
                // show a hidden previous fragment.
                ft.show(newFragment);
                CustomLog.i(TAG, "Showing Fragment " + newFragment.getFragmentTag());

            } else {
                ft.add(containerView.getId(), newFragment, newFragment.getFragmentTag());
                CustomLog.i(TAG, "Added fragment: " + newFragment.getFragmentTag());
            }

            // Commit the ft
            ft.commitAllowingStateLoss();

        }
    }

    /**
     * Logs at info level and returns false when either fragment is null; put then does nothing,
     * not even invalidating the menu.
     */
    private static boolean checkArguments(MasterFragment currentFragment, MasterFragment newFragment) {
        boolean valid = false;

        if (currentFragment == null) {
            CustomLog.i(TAG, "currentFragment is null.");
        } else if (newFragment == null) {
            CustomLog.i(TAG, "newFragment is null.");
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * ADD picks the push-left animations; BACK picks the push-right ones.
     */
    public enum Operation {
        ADD, BACK
    }


    private static void freeMemory(final MasterFragmentActivity activity) {
        // The memory check and cleanup run in doInBackground, off the main thread; onPostExecute
        // does nothing.
        final AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (isMemoryLimitReached()) {
                    removeCachedFragment(activity);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }
        };
        async.execute(new Void[0]);
    }

    private static boolean isMemoryLimitReached() {
        return App.isLimitReached(1.0F);
    }

    private static void removeCachedFragment(MasterFragmentActivity activity) {

        List<MasterFragment> fragments = activity.getFragments();

        int numberFragmentsToDestroy = 1;

        // Remove cached fragments that are neither root nor active
        for (int i = 0; i < fragments.size(); i++) {
            MasterFragment fragment = fragments.get(i);
            if (fragment != null) {
                if (fragment.isRootFragment() || fragment.isActive()) {
                    continue;
                }
                fragment.removeDelayed(800L);
                if (i == numberFragmentsToDestroy) {
                    break;
                }
            }
        }
    }

    /**
     * Only ViewPagerFragment has tabs; any other fragment, including null, is ignored.
     */
    private static void selectTab(MasterFragment fragment, int position) {
        if (fragment instanceof ViewPagerFragment) {
            ((ViewPagerFragment) fragment).setCurrentFragment(position, false);
        }
    }
}
