/*
 * Keeps a process-wide cache from Metadata to the SamContent parsed from its XML file, and fills
 * it either synchronously or in a background task. Lookups by node id or file path search the
 * cached keys first, then fall back to StaticMetadataDB and parse the row they find at once. List
 * queries return database rows, swapped for the equal cached key objects where these exist. update
 * rewrites a cached entry and replaces fragments that show the outdated content, and deleteForGood
 * drops an entry from both the cache and the database. All state is static, so every caller shares
 * one cache.
 */
package com.zalvovo.app.persistance.model;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.adapter.PagerAdapterInterface;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.persistance.model.elements.SamContent;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.XmlFileReader;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentProvider
{
    private static final String TAG = ContentProvider.class.getSimpleName();

    /**
     * Cache of parsed content keyed by Metadata equality; only non-null results of XmlFileReader
     * are stored, so failed reads are retried on the next request. Background parsing writes it
     * while the UI thread reads and iterates it, hence a concurrent map.
     */
    private static ConcurrentHashMap<Metadata, SamContent> metadataContentMap = new ConcurrentHashMap<Metadata, SamContent>();

    /**
     * If operation must returns immediately and the work cannot be done in
     * another thread, returns the SamContent for the given metadata.
     *
     * @param metadata if metadata is already parsed, SamContent obejct representing content is returned
     * @return SamContent evaluated SamContent
     */
    public static SamContent getContentImmediately(Metadata metadata)
    {
        // Runs XmlFileReader on the calling thread when the entry is not cached, so a first call
        // may block for the whole parse; a null metadata is logged and gives null.
        SamContent samContent = null;

        if (metadata != null)
        {
            // Parse content (if required)
            if (metadataContentMap.containsKey(metadata))
            {
                samContent = metadataContentMap.get(metadata);
            }
            else
            {
                samContent = XmlFileReader.read(metadata);
                if (samContent != null)
                {
                    metadataContentMap.put(metadata, samContent);
                }
            }
        }
        else
        {
            CustomLog.e(TAG, "Metadata is null");
        }

        return samContent;
    }

    /**
     * Background parse with no dialog and no callback.
     */
    public static void parseMetadata(Metadata metadata)
    {
        parseMetadata(metadata, null, null);
    }

    /**
     * Wraps the single item so it takes the same path as a list, including the cached shortcut
     * below.
     */
    public static void parseMetadata(Metadata metadata, final FragmentActivity activity,
                                     final OnContentParsed listener)
    {
        ArrayList<Metadata> items = new ArrayList<Metadata>();
        items.add(metadata);
        parseMetadata(items, activity, listener);
    }

    /**
     * Parses the given metadata array.
     *
     * @param metadataArray {@link ArrayList} of {@link Metadata} objects
     * @param activity      activity used to show a progress dialog, may be null
     * @param listener      OnContentParsed callback, may be null
     */
    public static void parseMetadata(ArrayList<Metadata> metadataArray, final FragmentActivity activity,
                                     final OnContentParsed listener)
    {
        if (metadataArray != null && !metadataArray.isEmpty())
        {
            // With a listener and a single cached item, the listener is called at once and nothing
            // is parsed.
            if (listener != null && metadataArray.size() == 1)
            {
                if (metadataContentMap.containsKey(metadataArray.get(0)))
                {
                    listener.onContentParsed(metadataContentMap.get(metadataArray.get(0)), metadataArray.get(0),
                            activity);
                    return;
                }
            }

            // Otherwise a task always runs, and cached items are skipped inside it; the progress
            // dialog is shown only when an activity is given.
            new AsyncTask<Metadata, Void, Metadata>()
            {

                @Override
                protected void onPreExecute()
                {
                    if (activity != null)
                    {
                        new DialogFragment.Builder(DialogFragment.Type.PROGRESS)
                                .setMessage(R.string.msg_loading).build().show(activity);
                    }
                }

                @Override
                protected Metadata doInBackground(Metadata... metadataArray)
                {
                    Metadata metadata = null;
                    for (int i = 0; i < metadataArray.length; i++)
                    {
                        metadata = metadataArray[i];

                        // Parse content (if required)
                        if (!metadataContentMap.containsKey(metadata))
                        {
                            SamContent samContent = XmlFileReader.read(metadata);

                            if (samContent != null)
                            {
                                // Another task may have stored this key while the file was being
                                // read; the entry is removed and put again, so the newest result
                                // is kept.
                                if (metadataContentMap.containsKey(metadata))
                                {
                                    CustomLog.i(TAG, "Metadata already parsed..");
                                    metadataContentMap.remove(metadata);
                                }

                                metadataContentMap.put(metadata, samContent);
                                CustomLog.i(TAG, "Metadata added to " + TAG + ": " + metadata);
                            }
                        }
                    }

                    return metadata;
                }

                @Override
                protected void onPostExecute(Metadata metadata)
                {
                    // Dismisses by message id, matching the dialog shown in onPreExecute.
                    DialogFragment.dismissDialog(activity, R.string.msg_loading);

                    if (listener != null)
                    {
                        listener.onContentParsed(metadataContentMap.get(metadata), metadata, activity);
                    }
                }
            }.execute(metadataArray.toArray(new Metadata[metadataArray.size()]));
        }
    }

    /**
     * Remove metadata from ContentProvider.
     *
     * @param metadata metadata item to be removed.
     */
    private static void remove(Metadata metadata)
    {
        // ConcurrentHashMap.remove returns the old value, or null when the key was absent, and
        // that decides which message is logged.
        if (metadataContentMap.remove(metadata) == null)
        {
            CustomLog.e(TAG, "Failed removing metadata from " + TAG + ": " + metadata);
        }
        else
        {
            CustomLog.i(TAG, "Metadata removed from " + TAG + ": " + metadata);
        }
    }

    /**
     * Cache-only lookup: unlike getContentImmediately it never parses, and it returns null for
     * items not yet parsed.
     */
    public static SamContent getParsedContent(Metadata metadata)
    {
        if(metadataContentMap.containsKey(metadata))
        {
            return metadataContentMap.get(metadata);
        }
        else
        {
            return null;
        }
    }

    /**
     * Find the {@link com.zalvovo.app.persistance.model.Metadata} for the given nodeId. Searches the already parsed
     * {@link com.zalvovo.app.persistance.model.Metadata} in this {@link com.zalvovo.app.persistance.model.ContentProvider} first, otherwise uses StaticMetadataDB.select.
     *
     * @param context a valid context
     * @param nodeId unique node id of searched leaf node
     * @return found {@link com.zalvovo.app.persistance.model.Metadata}, if no {@link com.zalvovo.app.persistance.model.Metadata} was found null
     */
    public static Metadata getMetadataByNodeId(Context context, String nodeId)
    {
        Metadata result = null;

        if (nodeId == null) {
            CustomLog.e(TAG, "Requested nodeId is null.", Thread.currentThread().getStackTrace());
        }
        else
        {
            // already parsed content
            if (!metadataContentMap.isEmpty())
            {
                // Linear scan over the cached keys comparing NODE_ID values; the first match in
                // the map's iteration order wins.
                for (Metadata metadata : metadataContentMap.keySet())
                {
                    if (nodeId.equals(metadata.getMetadataValue(Metadata.Item.NODE_ID)))
                    {
                        result = metadata;
                        break;
                    }
                }
            }

            if (result == null)
            {
                // getting content directly from DB
                if (context != null)
                {
                    // The row found in the database is parsed synchronously so that later cache
                    // lookups find it; a null row is only logged inside getContentImmediately.
                    result = StaticMetadataDB.select(context, nodeId, Metadata.Item.NODE_ID);
                    getContentImmediately(result);
                }
                else
                {
                    CustomLog.e(TAG, "Requested context is null.", Thread.currentThread().getStackTrace());
                }
            }
        }

        return result;
    }

    /**
     * The same search as getMetadataByNodeId, but it matches the FILE_PATH value and uses
     * selectByFilePath for the database fallback.
     */
    public static Metadata getMetadataByFilePath(Context context, String filePath)
    {
        Metadata result = null;

        if (filePath == null) {
            CustomLog.e(TAG, "Requested path is null.", Thread.currentThread().getStackTrace());
        }
        else
        {
            // already parsed content
            if (!metadataContentMap.isEmpty())
            {
                for (Metadata metadata : metadataContentMap.keySet())
                {
                    if (filePath.equals(metadata.getMetadataValue(Metadata.Item.FILE_PATH)))
                    {
                        result = metadata;
                        break;
                    }
                }
            }

            if (result == null)
            {
                // getting content directly from DB
                if (context != null)
                {
                    result = StaticMetadataDB.selectByFilePath(context, filePath);
                    getContentImmediately(result);
                }
                else
                {
                    CustomLog.e(TAG, "Requested context is null.", Thread.currentThread().getStackTrace());
                }
            }
        }

        return result;
    }

    /**
     * Returns the database rows of the given folder, or all rows when parentFolder is null; a null
     * context gives an empty list.
     */
    public static ArrayList<Metadata> getMetadataList(Context context, String parentFolder)
    {
        ArrayList<Metadata> items = new ArrayList<Metadata>();

        ArrayList<Metadata> metadataArray = null;
        if (context != null)
        {
            if (parentFolder == null) {
                // load everything from DB
                metadataArray = StaticMetadataDB.selectAll(context);
            }
            else
            {
                // load only subitems of parentFolder
                metadataArray = StaticMetadataDB.select(context, new String[] {"folder"},
                        new String[] {parentFolder}, false);
            }
        }

        if (metadataArray != null)
        {
            // With an empty cache, all rows are queued for background parsing and returned
            // unparsed right away; with a non-empty cache, nothing new is parsed here.
            if (metadataContentMap.isEmpty())
            { // no parsed content
                items.addAll(metadataArray);

                // parsing content in background
                ContentProvider.parseMetadata(items, null, null);
            }
            else
            { // loading content from Provider if available
                items.addAll(filterParsedItems(metadataArray));
            }
        }

        return items;
    }

    /**
     * Keeps the database order and length, and replaces each row with its equal cached key object
     * when there is one.
     */
    private static ArrayList<Metadata> filterParsedItems(ArrayList<Metadata> itemsFromDb)
    {
        ArrayList<Metadata> items = new ArrayList<Metadata>();

        Metadata tmp;
        for (Metadata metadata : itemsFromDb)
        {
            tmp = getContentItem(metadata);
            if (tmp != null)
            {
                items.add(tmp);
            }
            else // not parsed yet
            {
                items.add(metadata);
            }
        }

        return items;
    }

    /**
     * Returns the key instance held in the map rather than the equal argument, so callers get the
     * object that update modifies in place through setMetadata.
     */
    private static Metadata getContentItem(Metadata metadataTwin)
    {
        if (metadataContentMap.containsKey(metadataTwin))
        {
            for (Metadata metadata : metadataContentMap.keySet())
            {
                if (metadata.equals(metadataTwin))
                {
                    return metadata;
                }
            }
        }

        return null;
    }

    /**
     * Looks for the cached key equal to the update, copies the new values into that key object,
     * and reads its file again. The content is swapped only when both the old and the new content
     * exist. After this first match the method returns even if the read failed; the failure log is
     * reached only for null input, an empty cache or no equal key.
     */
    public static void update(Metadata updatedMetadata)
    {
        if (updatedMetadata != null && !metadataContentMap.isEmpty())
        {
            // Update Metadata
            for (Map.Entry<Metadata, SamContent> item : metadataContentMap.entrySet())
            {
                Metadata metadata = item.getKey();

                if (updatedMetadata.equals(metadata))
                {
                    metadata.setMetadata(updatedMetadata);
                    CustomLog.i(TAG, "Metadata successufully updated.");

                    // update SamContent
                    final SamContent currentSamContent = item.getValue();
                    final SamContent newSamContent = XmlFileReader.read(updatedMetadata);

                    if (currentSamContent != null && newSamContent != null)
                    {
                        final MainFragmentActivity activity = MainFragmentActivity.getInstance();

                        // find SamContent referencing fragment (none without an activity); the
                        // cache takes the new content either way
                        final MasterFragment fragment = MainFragmentActivity.findFragmentByTag(currentSamContent);
                        if (fragment != null)
                        {
                            // An inactive fragment is removed with commitAllowingStateLoss, which
                            // does not throw when the activity's state is already saved; an active
                            // one is rebuilt on the UI thread.
                            if (!fragment.isActive())
                            {
                                // destroy fragment
                                activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                            }
                            else
                            {
                                // replace outdated fragment with updated one
                                activity.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        // A fragment without a parent fragment is left in place,
                                        // since the replacement is instantiated under that parent.
                                        if (fragment.parentFragment != null)
                                        {
                                            MasterFragment newFragment =
                                                    MasterFragment.instantiate(fragment.parentFragment,
                                                                                        newSamContent);

                                            // When both fragments are ViewPagerFragment, the new
                                            // one takes over values from the old one before the
                                            // swap.
                                            if (fragment instanceof ViewPagerFragment &&
                                                newFragment instanceof ViewPagerFragment)
                                            {
                                                ((ViewPagerFragment) newFragment).setFragmentValues((ViewPagerFragment) fragment);
                                            }

                                            activity.replaceFragment(fragment, newFragment,
                                                    PagerAdapterInterface.AnimationType.NO_ANIMATION_REMOVE_FRAGMENT_AND_STACK);
                                        }
                                    }
                                });
                            }
                        }

                        // The cache entry and the changed flag are updated at once, while the
                        // fragment swap above may still be pending on the UI thread; the old
                        // SamContent object is the one marked changed, not the new one.
                        metadataContentMap.put(metadata, newSamContent);
                        currentSamContent.setChangedState(true);
                        CustomLog.i(TAG, "SamContent successfully updated.");
                    }
                    return;
                }
            }
        }

        String msg = "Update failed: ";
        if(updatedMetadata != null)
        {
            msg += updatedMetadata.getMetadataValue(Metadata.Item.FILE_PATH);
        }

        CustomLog.e(TAG, msg);
    }

    public static void clearContent()
    {
        // Empties the cache, so later requests read every file again and getMetadataList starts a
        // background parse again.
        metadataContentMap.clear();
    }

    /**
     * Cache removal comes first and logs an error if the item was never parsed, but the database
     * delete runs regardless.
     */
    public static void deleteForGood(Context context, Metadata metadata)
    {
        remove(metadata);
        StaticMetadataDB.deleteForGood(context, metadata);
    }

    /**
     * Called on the UI thread from onPostExecute, or directly on the caller's thread when a single
     * item is already cached; context is the activity passed to parseMetadata and may be null.
     */
    public interface OnContentParsed
    {
        public void onContentParsed(SamContent samContent, Metadata metadata, Context context);
    }
}
