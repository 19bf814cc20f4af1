/*
 * Runs one data sync at a time through a single shared AsyncTask: `sync` starts it,
 * `doInBackground` either uploads local new, updated and deleted metadata or asks the server for a
 * delta since the stored anchor. Uploads go to SyncMetadata2 with syncAgain set; its callback
 * writes the results to the local DB and then fetches the delta, whose JSON reply reaches
 * `onResponse`. There, deleted entries are removed locally and the rest are passed to
 * SyncMetadata2 again, this time without syncAgain. That second callback ends in `syncFinished`,
 * which stores the server timestamp as the new anchor only if no step cleared
 * `synchonizationSuccessful`. It then notifies and drops the listeners, refreshes or resets the
 * main screen and closes the progress dialog.
 */
package com.zalvovo.app.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;

import com.zalvovo.app.App;
import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.db.MetadataOpenHelper2;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.listener.Listener;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlFile;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.DateUtils;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTask2 extends AsyncTask<SyncListener, Void, Result> implements WebUtil.SyncMetadataInterface2, WebUtil.CallWebServiceInterface {

    private static final String TAG = SyncTask2.class.getSimpleName();

    /**
     * The one task every `sync` call goes through; it is replaced once it has finished.
     */
    private static SyncTask2 instance = new SyncTask2();
    /**
     * Delta URL. `doInBackground` rewrites it with a "?from=" query when an anchor exists (anchor
     * 5000 gives "...?from=5000"); with no anchor it is left as it was.
     */
    private static String syncDelta = WebUtil.getDeltaUrl();

    /**
     * Synchronized list, but iterating it still needs a `synchronized (listener)` block, as
     * `onPreExecute` and `syncFinished` do.
     */
    private List<SyncListener> listener = Collections.synchronizedList(new ArrayList<SyncListener>());
    private Context context;
    /**
     * Starts as the stored anchor or 0. `onResponse` replaces it with the server's timestamp, and
     * `syncFinished` saves it as the next anchor.
     */
    private Timestamp timestamp;
    private long syncDuration; // used for logging
    /**
     * Starts true for each new instance. Failed unregister callbacks, unsynced items and JSON
     * errors set it to false, and nothing sets it back. It decides whether the anchor is written.
     */
    private boolean synchonizationSuccessful = true;

    private SyncTask2() {

    }

    /**
     * While a sync is running, the call only logs, and the listeners passed in are not added, so
     * they get no callbacks from the running sync.
     */
    public static void sync(Context context, SyncListener... listener) {
        Status status = instance.getStatus();
        switch (status) {
            case RUNNING:
                CustomLog.i(TAG, "Sync already running");
                break;
            case FINISHED:
                // An AsyncTask can execute only once, so a finished task is replaced. The case
                // falls through on purpose so the new instance is then set up and started like a
                // pending one.
                instance = new SyncTask2();
            default:
                instance.context = context;
                for (SyncListener syncListener : listener) {
                    instance.listener.add(syncListener);
                }
                instance.execute();
        }
    }

    public static void sync(ActionBarActivity context, SyncListener... listener) {
        // The cast selects the Context overload; without it this call would resolve to itself and
        // recurse.
        sync((Context)context, listener);
    }

    @Override
    protected void onPreExecute() {
        // Start time in milliseconds, subtracted in `syncFinished` to get the duration.
        syncDuration = System.currentTimeMillis();
        if (context instanceof ActionBarActivity) {
            new DialogFragment.Builder(DialogFragment.Type.PROGRESS)
                                .setMessage(R.string.msg_syncInProgress)
                                .build()
                                .show((FragmentActivity)context);
        }

        synchronized (listener) {
            for (SyncListener syncListener : listener) {
                syncListener.onSyncStarted();
            }
        }
    }

    @Override
    protected Result doInBackground(SyncListener... params) {

        // An anchor above 0 means an earlier sync stored a server timestamp, so only changes since
        // then are requested.
        long anchor = AccountUtil.getAnchor();
        if (anchor > 0) {
            timestamp = new Timestamp(anchor);
            syncDelta = WebUtil.getDeltaUrl().concat("?from=" + timestamp.getTime());
        } else {
            timestamp = new Timestamp(0);
        }

        try {
            Map<String, String> keyValuePairs = new HashMap<String, String>();
            // The same map is reused, and each put replaces the status value, so each select sees
            // exactly one status.
            keyValuePairs.put("status", MetadataOpenHelper2.Status.N.name());
            // local new items
            ArrayList<Metadata> newItemList = StaticMetadataDB.select(context, keyValuePairs, false);

            keyValuePairs.put("status", MetadataOpenHelper2.Status.U.name());
            // local updated items
            ArrayList<Metadata> updItemList = StaticMetadataDB.select(context, keyValuePairs, false);

            keyValuePairs.put("status", MetadataOpenHelper2.Status.D.name());
            // local deleted items
            ArrayList<Metadata> delItemList = StaticMetadataDB.select(context, keyValuePairs, true);

            // Any local change, for example 0 new, 2 updated and 0 deleted, takes the upload path;
            // the delta is fetched afterwards from `onSyncMetadataFinished`.
            if (newItemList.size() + updItemList.size() + delItemList.size() > 0) {
                ArrayList<Item> allItems = new ArrayList<Item>();

                for (Metadata metadata : newItemList) {
                    Item item = new Item();
                    item.status = Item.Status.NEW;
                    item.metadata = metadata;
                    allItems.add(item);
                }

                for (Metadata metadata : updItemList) {
                    Item item = new Item();
                    item.status = Item.Status.UPDATED;
                    item.metadata = metadata;
                    allItems.add(item);
                }

                for (Metadata metadata : delItemList) {
                    final Item item = new Item();
                    item.status = Item.Status.DELETED;
                    item.metadata = metadata;

                    // In the PRAXIS family, deleted items are not uploaded. They go through the
                    // unregister call instead, and its callback clears the success flag for any
                    // Result it receives.
                    if (App.isAppFamily(App.AppFamily.PRAXIS)) {
                        WebUtil.callUnregisterSam(context, metadata, new Listener<Result>() {
                            @Override
                            public void onCallback(Result t) {
                                synchonizationSuccessful = false;
                            }
                        });
                        continue;
                    } else {
                        allItems.add(item);
                    }

                }

                if (App.isDebugging()) {
                    log(allItems);
                }

                // syncAgain is true, so after the upload results are stored a delta fetch follows.
                new SyncMetadata2(this, true, context).execute(allItems.toArray(new Item[allItems.size()]));

            } else {
                // Nothing to upload, so the delta is requested at once and its reply comes to
                // `onResponse`.
                URL url = new URL(syncDelta);
                new WebUtil.CallWebService(context, url, WebUtil.WebService.callWebServiceForResult)
                                .setListener(this)
                                .execute();
            }
        } catch (Exception e) {
            // On failure only the dialog is closed. `syncFinished` is not called, so the anchor
            // stays and the registered listeners get no finish callback.
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            if (context instanceof FragmentActivity) {
                DialogFragment.dismissDialog((FragmentActivity)context, R.string.msg_syncInProgress);
            }
        }
        // Results flow through the callbacks, not through a return value; the class does not
        // override `onPostExecute`.
        return null;
    }

    @Override
    public void onSyncMetadataFinished(ArrayList<Item> result, final boolean syncAgain) {
        // The DB writes and the follow-up request run on the worker thread of a separate
        // AsyncTask.
        new AsyncTask<Item, Void, Void>() {

            // Set when a downloaded XML file requires the initial fragment to be rebuilt.
            boolean restartNecessary = false;

            @Override
            protected Void doInBackground(Item... result) {

                if (result != null) {

                    ArrayList<Metadata> metadataSetNew = new ArrayList<Metadata>();
                    ArrayList<Metadata> metadataSetUpdated = new ArrayList<Metadata>();
                    ArrayList<Metadata> metadataSetDeleted = new ArrayList<Metadata>();
                    ArrayList<XmlFile> xmlFileSet = new ArrayList<XmlFile>();

                    for (Item item : result) {

                        // One unsynced item is enough to keep the anchor from moving for the whole
                        // run.
                        if (!item.synced) {
                            synchonizationSuccessful = item.synced;
                        }

                        if (item.metadata != null && item.status != null) {


                            switch (item.status) {
                                case DELETED:
                                    metadataSetDeleted.add(item.metadata);
                                    break;
                                case NEW:
                                    // An uploaded new item was removed locally by handleNewItem;
                                    // the delta brings it back under the id the server gave it.
                                    if (syncAgain && item.synced) break;
                                    // A server item whose file path already exists locally is
                                    // stored as an update, so the same file does not get a second
                                    // row.
                                    Metadata metadata = ContentProvider.getMetadataByFilePath(context, item.metadata.getMetadataValue(Metadata.Item.FILE_PATH));
                                    if (metadata != null) {
                                        metadataSetUpdated.add(item.metadata);
                                    } else {
                                        metadataSetNew.add(item.metadata);
                                    }
                                    break;
                                case UPDATED:
                                    metadataSetUpdated.add(item.metadata);
                                    break;
                                default:
                                    break;
                            }
                        } else if (item.xmlFile != null) {
                            xmlFileSet.add(item.xmlFile);
                        }
                    }

                    // Inserts, updates and deletes are applied in that order, and `clean` runs
                    // after all three.
                    StaticMetadataDB.insert(context, metadataSetNew);
                    StaticMetadataDB.update(context, metadataSetUpdated);
                    StaticMetadataDB.delete(context, metadataSetDeleted);
                    StaticMetadataDB.clean(context);

                    for (XmlFile xmlFile : xmlFileSet) {
                        // The strings file counts only for the current language. Its path must
                        // contain the default locale's display name, such as "English" for an
                        // English locale. A change to "app.xml" always counts.
                        if ("strings.xml".equals(xmlFile.name) && xmlFile.path.contains(Locale.getDefault().getDisplayLanguage())) {
                            restartNecessary = true;
                            break;
                        } else if ("app.xml".equals(xmlFile.name)) {
                            restartNecessary = true;
                            break;
                        }
                    }

                    MasterFragment currentFragment = MainFragmentActivity.getInstance() == null ? null : MainFragmentActivity.getInstance().getCurrentFragment();

                    if (currentFragment != null) {

                        AbstractFrame abstractFrame = currentFragment.getAbstractFrame();

                        if (abstractFrame instanceof Folder && ((Folder)abstractFrame).showSingleSam) {


                        }

                    }
                }

                // After uploads the local DB is current, so the delta can now be compared with it.
                // Its reply goes to `onResponse`, which finishes the sync.
                if (syncAgain) {
                    try {
                        // now the items are synchronized with the metadatadb allowing to compare
                        // the timestamp-based delta with the food
                        URL url = new URL(syncDelta);
                        new WebUtil.CallWebService(context, url, WebUtil.WebService.callWebServiceForResult)
                                        .setListener(SyncTask2.this)
                                        .execute();
                    } catch (MalformedURLException e) {
                        CustomLog.e(TAG, e.getMessage());
                    }
                } else {
                    // Second pass, after the delta: the sync ends here with this pass's restart
                    // flag.
                    syncFinished(restartNecessary, Arrays.asList(result));
                }

                return null;
            }

        }.execute(result.toArray(new Item[result.size()]));
    }

    @Override
    public void onResponse(Result result) {

        // Only a String body is parsed; anything else falls through to the `syncFinished` call at
        // the end.
        if (result != null && result.result instanceof String) {
            JSONObject jsonRoot = WebUtil.getJSONObject((String)result.result);

            if (jsonRoot != null) {
                try {
                    final Delta delta = new Delta();
                    Iterator<?> keys = jsonRoot.keys();

                    while (keys.hasNext()) {
                        String key = (String)keys.next();
                        if ("timestamp".equals(key)) {
                            // The server sends the timestamp as a string, for example "5000",
                            // which is stored as 5000 ms.
                            timestamp = new Timestamp(Long.parseLong((String)jsonRoot.get(key)));
                            delta.timestamp = timestamp;
                        } else if ("deleted".equals(key) && !jsonRoot.isNull(key) && jsonRoot.getJSONArray(key).length() > 0) {
                            fillItemList(jsonRoot, key, delta.items, Item.Status.DELETED);
                        } else if ("new".equals(key) && !jsonRoot.isNull(key) && jsonRoot.getJSONArray(key).length() > 0) {
                            fillItemList(jsonRoot, key, delta.items, Item.Status.NEW);
                        } else if ("updated".equals(key) && !jsonRoot.isNull(key) && jsonRoot.getJSONArray(key).length() > 0) {
                            fillItemList(jsonRoot, key, delta.items, Item.Status.UPDATED);
                        }
                    }

                    if (App.isDebugging()) {
                        log(delta.items);
                    }

                    // handle deleted items
                    Iterator<Item> items = delta.items.iterator();

                    // Deletions are applied right away. A local row is looked up by id and by path
                    // joined with name; if one is found it is removed for good. Every DELETED item
                    // then leaves the list, so SyncMetadata2 only gets new and updated items.
                    while(items.hasNext()) {

                        Item item = items.next();

                        if (Item.Status.DELETED == item.status) {
                            item.metadata = StaticMetadataDB.select(context, item.id, FileUtils.newFileString(item.path, item.name));
                            if (item.metadata != null) {
                                ContentProvider.deleteForGood(context, item.metadata);
                            }
                            items.remove();
                        }
                    }

                    // If the delta held only deletions, the sync ends here with an empty list, so
                    // `syncFinished` does not mark the current fragment for refresh.
                    if (delta.items != null & delta.items.size() > 0) {
                        new SyncMetadata2(this, false, context).execute(delta.items.toArray(new Item[delta.items.size()]));
                    } else {
                        syncFinished(false, delta.items);
                    }

                    // Returning here keeps the success path from also reaching the fallback
                    // `syncFinished(false, null)` below.
                    return;
                } catch (JSONException e) {
                    CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                    // nothing was applied, so a timestamp already read must not become the anchor
                    synchonizationSuccessful = false;
                }
            }
        }
        // Reached when the body is missing, is not a String, cannot be parsed, or throws a
        // JSONException. In the first three cases `timestamp` still holds the anchor read in
        // `doInBackground`, so the same value is written back, or nothing is written if it is 0.
        syncFinished(false, null);
    }

    @SuppressLint("NewApi")
    private void syncFinished(boolean restartNecessary, List<Item> result) {

        // Anchor 0 is never stored, so the next run without an anchor again requests the full
        // delta.
        if (synchonizationSuccessful && timestamp.getTime() > 0 ) {
            AccountUtil.putAnchor(timestamp.getTime());
        }

        StaticMetadataDB.clean(context);
        boolean refreshCurrentFragment = false;
        // Before the main screen was first created there is no fragment to refresh.
        MasterFragment currentFragment = MainFragmentActivity.getInstance() == null ? null : MainFragmentActivity.getInstance().getCurrentFragment();

        // Refresh only if something changed. With a root metadata, the fragment is refreshed only
        // when an item's metadata equals it; with no root, any change refreshes it.
        if (currentFragment != null && currentFragment.getAbstractFrame() != null && result != null && !result.isEmpty()) {

            Metadata currentMetadata = currentFragment.getAbstractFrame().getRootMetadata();

            if (currentMetadata != null) {
                for (Item item : result) {
                    if (currentMetadata.equals(item.metadata)) {
                        refreshCurrentFragment = true;
                        break;
                    }
                }
            } else {
                refreshCurrentFragment = true;
            }
        }

        // Each listener is called once and then removed, so it is not notified by a later sync.
        synchronized (listener) {
            Iterator<SyncListener> itr = listener.iterator();
            while (itr.hasNext()) {
                itr.next().onSyncFinished();
                itr.remove();
            }
        }

        // A changed strings or app file rebuilds the initial fragment; otherwise the screen is
        // only refreshed.
        if (restartNecessary) {
            MainFragmentActivity.resetInitialFragment();
        } else {
            MainFragmentActivity.refresh(refreshCurrentFragment);
        }

        // Integer division, so 2999 ms is logged as 2 seconds.
        CustomLog.i(TAG, "Sync finished in " + ((System.currentTimeMillis() - syncDuration) / 1000) + " seconds");
        if (context instanceof FragmentActivity) {
            DialogFragment.dismissDialog((FragmentActivity)context, R.string.msg_syncInProgress);
        }
    }

    /**
     * Items from the local DB are logged with their metadata fields, and delta items with their
     * raw server fields. An empty or null list still logs the header line.
     */
    private void log(ArrayList<Item> result) {

        StringBuilder str = new StringBuilder("Synchronize:");

        if (result != null && result.size() > 0) {

            for (Item item : result) {
                if (item.metadata != null) {
                    str.append("\n[" + item.status + "] name: " + item.metadata.filename + ", path: " + item.metadata.getMetadataValue(Metadata.Item.FILE_PATH) + ", nodeId: " + item.metadata.id);
                } else {
                    str.append("\n[" + item.status + "] name: " + item.name + ", path: " + item.path + ", nodeId: " + item.id);
                }
            }
        }

        CustomLog.i(TAG, str.toString());
    }

    /**
     * Builds one Item per object in the named array, all with the given status. A JSONException
     * stops the rest of that array, but items already added stay in the list; the anchor stays, so
     * the next sync asks for the rest again.
     */
    private void fillItemList(JSONObject jsonRoot, String key, ArrayList<Item> itemList, Item.Status status) {
        try {
            JSONArray jsonArray = jsonRoot.getJSONArray(key);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator<?> itr = jsonObject.keys();
                Item item = new Item();
                item.status = status;

                while (itr.hasNext()) {
                    String keyChild = (String)itr.next();

                    // Unknown keys are ignored. All values are cast to String, including the
                    // dates, which DateUtils parses.
                    if ("id".equals(keyChild)) {
                        item.id = (String)jsonObject.get(keyChild);
                    } else if ("path".equals(keyChild)) {
                        item.path = (String)jsonObject.get(keyChild);
                        // The name is taken from the path only while no name is set: "/a/b/c.xml"
                        // gives "c.xml". A "name" key read later overwrites it, and one read
                        // earlier is kept.
                        if (item.path != null && (item.name == null || "".equals(item.name))) {
                            item.name = new File(item.path).getName();
                        }
                    } else if ("link".equals(keyChild)) {
                        item.link = (String)jsonObject.get(keyChild);
                    } else if ("metadata".equals(keyChild)) {
                        item.metadataString = (String)jsonObject.get(keyChild);
                    } else if ("name".equals(keyChild)) {
                        item.name = (String)jsonObject.get(keyChild);
                    } else if ("modified".equals(keyChild)) {
                        String dateString = (String)jsonObject.get(keyChild);
                        item.modified = DateUtils.parse(dateString);
                    } else if ("created".equals(keyChild)) {
                        String dateString = (String)jsonObject.get(keyChild);
                        item.created = DateUtils.parse(dateString);
                    }
                }

                if (item != null) {
                    itemList.add(item);
                }
            }

        } catch (JSONException e) {
            synchonizationSuccessful = false;
            CustomLog.e(TAG, e.getMessage());
        }
    }

    /**
     * `onResponse` fills `items` with entries of every status, then removes the DELETED ones, and
     * copies the server time into `timestamp`.
     */
    public class Delta {
        public ArrayList<Item> deleted = new ArrayList<Item>();
        public ArrayList<Item> newItems = new ArrayList<Item>();
        public ArrayList<Item> updated = new ArrayList<Item>();
        public ArrayList<Item> items = new ArrayList<Item>();
        public Timestamp timestamp;
    }

    /**
     * One entry of a sync pass. Server deltas fill the plain fields, while local items carry
     * `metadata`. Any item whose `synced` is still false when `onSyncMetadataFinished` runs marks
     * the whole sync as failed.
     */
    public static class Item {
        public enum Status{DELETED, NEW, UPDATED};
        public Status status;
        public String id;
        public String path;
        public String name;
        public String link;
        public String metadataString;
        public Date modified;
        public Date created;
        public Metadata metadata;
        public ArrayList<String> links;
        public XmlFile xmlFile;
        public String error;
        public boolean synced = false;
    }
}
