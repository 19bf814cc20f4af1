/*
 * Handles a click on a list item by turning it into a new screen. A Sam with metadata is swapped
 * for that metadata. Metadata is resolved into parsed SamContent, from a cache or by asynchronous
 * parsing, and fed back into the same method. Any other qualifying frame is wrapped in a new
 * MasterFragment and handed to MainFragmentActivity to replace the parent. A single shared
 * instance is built lazily, and subclasses can adjust each new fragment through the
 * onFragmentCreated hook.
 */
package com.zalvovo.app;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.initialisation.Directory;
import com.zalvovo.app.initialisation.Sam;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.persistance.model.elements.SamContent;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.Reflection;

public class OnItemClick {

    /**
     * Holder idiom. The instance is created on the first getInstance() call, and the JVM's class
     * initialization makes that creation happen once, even across threads.
     */
    private static final class InstanceHolder {
        static final OnItemClick instance = Reflection.newInstance(App.getInstance(), OnItemClick.class);
    }

    public static OnItemClick getInstance() {
        return InstanceHolder.instance;
    }

    protected OnItemClick() {
    }

    @SuppressWarnings("unused")
    public void onItemClicked(Object item, final MasterFragment parentFragment, final View view) {
        this.onItemClicked(item, parentFragment, view, false);
    }

    @SuppressWarnings("unused")
    public void onItemClicked(Object item, final MasterFragment parentFragment, final View view,
                              final boolean openFullScreenView) {

        // Flashes the pressed view as selected for 800 ms. The view is null when the item comes
        // back in from handleMetadata, so there is nothing to highlight then.
        if (view != null) {
            view.setSelected(true);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setSelected(false);
                }
            }, 800);
        }

        // The gate is tested on the item as passed in, before any Sam swap. Items that are not
        // frames, and Frames without children, fall through and nothing happens.
        if (item instanceof AbstractFrame && (!(item instanceof Frame) || ((Frame) item).hasChildren())) {

            // A Sam with no metadata stays a Sam and goes down the fragment branch instead.
            if (item instanceof Sam && ((Sam) item).metadata != null) {
                item = ((Sam) item).metadata;
            }

            if (item instanceof Metadata){
                handleMetadata((Metadata) item, parentFragment);
            }else if (item instanceof AbstractFrame){
                // The last argument is false only for a Directory item and true for every other
                // frame.
                MasterFragment fragment = MasterFragment.instantiate(parentFragment, (AbstractFrame) item,
                        !(item instanceof Directory));

                // SamContent always opens full screen. Other frames do so only when the caller
                // asked for it.
                if (item instanceof SamContent || openFullScreenView) {
                    fragment.openInFullScreenView = true;
                }

                // Runs before the fragment reaches the activity, so changes a subclass makes here
                // take effect before it is shown.
                onFragmentCreated(item, fragment);

                FragmentActivity activity = parentFragment.getActivity();
                // If the host is not a MainFragmentActivity, the fragment is built and the hook
                // runs, but nothing is displayed.
                if (activity instanceof MainFragmentActivity) {
                    ((MainFragmentActivity) activity).replaceFragment(parentFragment, fragment);
                }
            }else if (item instanceof Metadata){
                handleMetadata((Metadata) item, parentFragment);
            }
        }
    }

    protected void onFragmentCreated(Object item, MasterFragment fragment) {
    }

    /**
     * Prefers already-parsed content. Otherwise it parses asynchronously and re-enters
     * onItemClicked from the callback. The re-entry passes a null view and the default full-screen
     * flag of false; if the content passes the frame gate, the SamContent branch then opens it
     * full screen.
     */
    private void handleMetadata(final Metadata metaData, final MasterFragment parentFragment) {

        SamContent content = ContentProvider.getParsedContent(metaData);

        if (content == null) {

            ContentProvider.parseMetadata(metaData, parentFragment.activity, new ContentProvider.OnContentParsed() {
                @Override
                public void onContentParsed(SamContent samContent, Metadata metadata, Context context) {
                    if (samContent != null) {

                        OnItemClick.this.onItemClicked(samContent, parentFragment, null);

                    } else if (parentFragment != null) {

                        // Parsing produced nothing, so the user gets a long toast with the generic
                        // unknown-error message instead of a new screen.
                        parentFragment.makeToast(R.string.msg_unknownError, Toast.LENGTH_LONG);
                    }
                }
            });
        } else {
            this.onItemClicked(content, parentFragment, null);
        }
    }
}
