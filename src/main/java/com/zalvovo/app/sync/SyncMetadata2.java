/*
 * Synchronizes a batch of items with the server on an AsyncTask. When syncAgain is false it
 * downloads new or updated metadata; when it is true it pushes local creations, edits and
 * deletions. doInBackground starts one thread per item, each running processItem, and a
 * CyclicBarrier holds the background thread until every worker has added its item to the shared
 * list. processItem makes the web call for the item's status, parses a JSON reply into Metadata or
 * an XmlFile, and may fetch a file through downloadFile, which uses isInsideRoot to refuse paths
 * outside the storage root.
 */
package com.zalvovo.app.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.exceptions.AppOutOfDate;
import com.zalvovo.app.exceptions.HttpException;
import com.zalvovo.app.exceptions.NoInternetConnection;
import com.zalvovo.app.exceptions.NoValidTicket;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlFile;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata Sync
 * 
 */
public class SyncMetadata2 extends AsyncTask<SyncTask2.Item, Void, ArrayList<SyncTask2.Item>> {

    private static final String TAG = SyncMetadata2.class.getSimpleName();

    /**
     * Receives the processed items in onPostExecute; when it is null the results are dropped.
     */
    private WebUtil.SyncMetadataInterface2 listener;
    /**
     * When true, each item is processed on its own thread and callAwait blocks. When false, items
     * run one after another on the background thread and callAwait does nothing.
     */
    private boolean useBarrier = true;
    /**
     * Chooses the direction of processItem: false downloads NEW and UPDATED items from the server,
     * true sends local NEW, UPDATED and DELETED items to it. It is also handed back to the
     * listener unchanged.
     */
    private boolean syncAgain = false;
    /**
     * Used to get tickets, make web calls and reach the content provider; only the public
     * constructor sets it.
     */
    private Context context;

    private SyncMetadata2(WebUtil.SyncMetadataInterface2 listener, boolean syncAgain) {
        this.listener = listener;
        this.syncAgain = syncAgain;
    }

    public SyncMetadata2(WebUtil.SyncMetadataInterface2 listener, boolean syncAgain, Context context) {
        this(listener, syncAgain);
        this.context = context;
    }

    /**
     * Returns null for a null array, otherwise one entry per input item. The barrier has one party
     * per item plus this thread, so three items need four awaits: one from each worker after it
     * adds its result, and the final callAwait here. The list follows completion order, not input
     * order. An empty array gives a one-party barrier, which trips at once and yields an empty
     * list.
     */
    @Override
    protected ArrayList<SyncTask2.Item> doInBackground(SyncTask2.Item... metadata) {
        if (metadata == null) {
            return null;
        }

        final ArrayList<SyncTask2.Item> results = new ArrayList<SyncTask2.Item>();

        final CyclicBarrier barrier = new CyclicBarrier(metadata.length + 1);
        for (final SyncTask2.Item item : metadata) {
            if (useBarrier) {
                new Thread() {
                    public void run() {
                        SyncTask2.Item processed = processItem(item, barrier);
                        // Several threads add to the same list
                        synchronized (results) {
                            results.add(processed);
                        }
                        // Called after the add, so once the barrier trips every worker's item is
                        // already in the list.
                        callAwait(barrier);
                    }
                }.start();
            } else {
                results.add(processItem(item, null));
            }
        }

        // This thread is the extra party counted in the barrier size, so it must wait only after
        // all workers have been started.
        callAwait(barrier);

        return results;
    }

    /**
     * AsyncTask runs this on the UI thread; the list is null when doInBackground got a null array.
     */
    @Override
    protected void onPostExecute(ArrayList<SyncTask2.Item> metadata) {
        if (listener != null) {
            listener.onSyncMetadataFinished(metadata, syncAgain);
        }
    }

    /**
     * Verify if metadata was edited.
     * <ul>
     * <li>
     * If the metadata is new then it must be downloaded
     * </li>
     * <li>
     * If the metadata was edited then it must be updated
     * </li>
     * <li>
     * If the metadata was deleted then it must be deleted at the server
     * </li>
     * </ul>
     */
    private SyncTask2.Item processItem(SyncTask2.Item item, CyclicBarrier barrier) {

        // Every Exception, including those thrown by handleNewItem and downloadFile, is caught and
        // logged below, so a failure still returns the item with synced left as it was.
        try {
            String result = null;

            // Download new/updated or not-deleted (from locally) metadata
            if (!syncAgain) {
                switch (item.status) {
                    case NEW:
                    case UPDATED:
                        URL url;

                        // Download pass: the item id and the ticket go in the query string, and
                        // the GET reply is parsed after the switch.
                        url = new URL(WebUtil.getSyncMetadataUrl() + "?id=" + item.id + "&alf_ticket="
                                + WebUtil.getAlfTicket(context));
                        result = WebUtil.callWebServiceForResult(url, WebUtil.RequestMethod.GET.name(), context);

                        break;
                    case DELETED:
                        CustomLog.e(TAG, "This shouldn't be possible");
                    default:
                        break;
                }
            } else // Send metadata modifications to the server
            {
                URL url;
                switch (item.status) {
                    case NEW:
                        // No JSON is produced on this path: the item is synced when the upload
                        // succeeded.
                        item.synced = handleNewItem(item.metadata, context);
                        break;
                    case UPDATED:

                        // Creates the item's FILE_PATH on the server, URL-encoded as UTF-8, with a
                        // POST. The outcome is only logged, and the metadata update below runs
                        // either way.
                        url = new URL(WebUtil.getMkdirUrl()
                                + URLEncoder.encode(item.metadata.getMetadataValue(Metadata.Item.FILE_PATH), "UTF-8")
                                + "&alf_ticket=" + WebUtil.getAlfTicket(context));

                        if (WebUtil.callWebService(url, context, WebUtil.RequestMethod.POST.name())) {
                            CustomLog.i(TAG,
                                    "Directory successfully created: "
                                            + item.metadata.getMetadataValue(Metadata.Item.FILE_PATH));
                        }

                        // Update the custom properties
                        url = new URL(WebUtil.getSyncMetadataUrl() + "?id="
                                + item.metadata.getMetadataValue(Metadata.Item.NODE_ID) + "&alf_ticket="
                                + WebUtil.getAlfTicket(context));
                        
                        // Only the custom values are sent here, whereas handleNewItem sends the
                        // full toJson form.
                        result = WebUtil.callJsonWebServiceForResult(url, item.metadata.toJsonCustomValues().toString().getBytes(),
                                WebUtil.RequestMethod.POST.name(), context);

                        break;
                    case DELETED:
                        // Delete from remote repository
                        url = new URL(WebUtil.getSyncMediaUrl() + "?id="
                                + item.metadata.getMetadataValue(Metadata.Item.NODE_ID) + "&alf_ticket="
                                + WebUtil.getAlfTicket(context));

                        // The DELETE to the media URL carries the custom values as its body. When
                        // getJSONObject turns the reply into null, the branch below logs the
                        // deletion as successful.
                        result = WebUtil.callJsonWebServiceForResult(url, item.metadata.toJsonCustomValues().toString()
                                .getBytes(),
                                WebUtil.RequestMethod.DELETE.name(), context);
                                
                        break;
                    default:
                        break;
                }
            }

            // result stays null on the NEW upload path and for statuses with no call, so those
            // items skip parsing; an item that is still unsynced is logged as a failure.
            if (result != null) {
                
                JSONObject jsonResult = WebUtil.getJSONObject(result);

                if (jsonResult != null) {
                     
                    // get throws JSONException when the reply has no mimetype key, and the catch
                    // below logs it without marking the item synced. On a match, the item's
                    // metadata is replaced by an instance built through its JSONObject
                    // constructor.
                    if ("application/vnd.zalvovo.sam".equals(jsonResult.get("mimetype"))) {
                        // This is for items that came from the ZalvovoApp
                        Metadata metadata = Reflection.newInstance(context, Metadata.class, JSONObject.class, jsonResult);
                        item.metadata = metadata;
                        
                        // Links
                        if (item.metadata.links != null) {
                            // Each link goes to WebUtil.downloadAndSaveIfNew. If one call throws,
                            // the loop stops at the catch, later links are not fetched and the
                            // item stays unsynced.
                            for (Metadata.Link link : item.metadata.links) {
                                WebUtil.downloadAndSaveIfNew(link, context);
                            }
                        }
                    } else {
                        // A reply with any other mimetype value is kept as an XmlFile built from
                        // the same JSON.
                        item.xmlFile = new XmlFile(jsonResult);
                    }
                    
                    if (item.link != null) {
                        // Does this metadata contains a link?
                        downloadFile(item, context);
                    }

                    // Reached only after parsing and any file download finished without throwing.
                    item.synced = true;
                } else if (item.status == SyncTask2.Item.Status.DELETED) {

                    CustomLog.i(TAG, "Metadata: " + item.metadata.getMetadataValue(Metadata.Item.NODE_ID)
                            + " successfully deleted.");
                }
            } else if (!item.synced) {
                CustomLog.e(TAG, "Failed to retrieve metadata: " + item.name);
            }
        } catch (MalformedURLException e) {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        } catch (SocketTimeoutException e) {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        } catch (JSONException e) {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        } catch (IOException e) {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        } catch (Exception e) {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }

        return item;
    }

    /**
     * Downloads the file from remote repository and saves it as raw
     */
    private static byte[] downloadFile(SyncTask2.Item item, Context context) throws IOException, NoInternetConnection, HttpException, AppOutOfDate {

        // Returns the downloaded bytes, or null when the item or its link is missing or the server
        // sent nothing.
        if (item == null) {
            return null;
        }

        byte[] result = null;

        String link = item.link;
        if (link == null) {
            return null;
        }

        // Replace spaces with '+'
        if (link.contains(" ")) {
            // Example: the link "docs/a b.pdf" becomes "docs/a+b.pdf" before it is appended to the
            // sync URL.
            link = link.replaceAll(" ", "+");
        }

        // Access link
        try {
            // NoValidTicket from adding the ticket is caught below. IOException and the declared
            // web exceptions propagate to processItem.
            URL fullUrl = new URL(WebUtil.addAlfTicket(WebUtil.getSyncUrl() + link, context));

            // Response is the file itself, hence save it as raw
            InputStream in = WebUtil.callWebServiceForInputStream(fullUrl, context);
            if (in != null) {
                result = FileUtils.getBytes(in);
            }
            if (result != null) {
                // Save file
                String path;
                // The metadata's FILE_PATH takes precedence; item.path is used only when the item
                // has no metadata.
                if (item.metadata != null) {
                    path = item.metadata.getMetadataValue(Metadata.Item.FILE_PATH);
                } else {
                    path = item.path;
                }

                if (path == null) {
                    CustomLog.e(TAG, "Unable to create destination path: " + item.name
                            + " --> File not saved.");
                }
                // A path that resolves outside the storage root is logged and not written.
                if (path != null && !isInsideRoot(path)) {
                    CustomLog.e(TAG, "Destination path outside of storage folder: " + item.name
                            + " --> File not saved.");
                } else {
                    FileUtils.saveFile(path, result);
                }
            } else {
                CustomLog.e(TAG, "Error downloading file: " + item.link);
            }
        } catch (NoValidTicket e) {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        } catch (MalformedURLException e) {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        } catch (SocketTimeoutException e) {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }

        return result;
    }

    /**
     * Tells whether the given path, relative to the storage root, resolves to a
     * location inside the storage root
     */
    private static boolean isInsideRoot(String path) throws IOException {
        // The path is appended directly to the root string, and both are made canonical, which
        // resolves ".." segments and symbolic links. The target and each of its ancestors are then
        // compared with the root. Example with root /data/app/: "files/x.txt" gives
        // /data/app/files/x.txt, whose chain reaches /data/app, so the result is true.
        // "../other/x" gives /data/other/x, whose chain /data/other, /data, / never matches, so
        // the result is false. getCanonicalFile may throw IOException to the caller.
        String rootUrl = SystemInfo.getRootUrl();
        File root = new File(rootUrl).getCanonicalFile();
        File target = new File(rootUrl + path).getCanonicalFile();
        for (File f = target; f != null; f = f.getParentFile()) {
            if (f.equals(root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * See {@link java.util.concurrent.CyclicBarrier} javadoc
     */
    private void callAwait(CyclicBarrier barrier) {
        // An interruption or a broken barrier is logged, and the caller carries on without waiting
        // any further.
        if (useBarrier) {
            try {
                barrier.await();
                CustomLog.i(TAG, "Barrier crossed");
            } catch (BrokenBarrierException e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            } catch (InterruptedException e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
        }
    }

    /**
     * Creates the parent directory at the server, uploads the file and its
     * metadata and then deletes the item locally
     */
    public static boolean handleNewItem(Metadata metadata, Context context) throws NoInternetConnection, HttpException, AppOutOfDate {

        // Returns true only after the directory call, the upload, the node id lookup and the
        // metadata POST all succeed and deleteForGood returns. Every failed step returns false.
        // Ticket, file, I/O and JSON errors are logged and give false, while the declared web
        // exceptions propagate to the caller. The finally block closes the file opened here on
        // every path.
        RandomAccessFile file = null;

        try {
            URL url;

            // Create directory, if needed
            String path = metadata.getMetadataValue(Metadata.Item.FILE_PATH);
            // The directory to create is the parent of FILE_PATH; for example, "a/b/c.jpg" gives
            // "a/b".
            String parent = (new File(path)).getParent();

            String directory = WebUtil.encode(parent);

            // Creates the directory
            url = new URL(WebUtil.getMkdirUrl() + directory + "?alf_ticket=" + WebUtil.getAlfTicket(context));
            boolean ok = WebUtil.callWebService(context, url, WebUtil.RequestMethod.POST.name());

            if (ok) {
                // The whole local file under the storage root is read into one array sized by its
                // length cast to int.
                file = new RandomAccessFile(FileUtils.newFile(SystemInfo.getRootUrl() + metadata.getMetadataValue(Metadata.Item.FILE_PATH)), "r"); // Read only

                // Set content length
                int byteArraySize = (int) file.length();

                // Puts content into byte array
                byte[] data = new byte[byteArraySize];
                file.read(data);

                // Uploads the file to the server
                String filePath = WebUtil.encode(metadata.getMetadataValue(Metadata.Item.FILE_PATH));
                url = new URL(WebUtil.getSyncMediaUrl() + filePath + "?alf_ticket=" + WebUtil.getAlfTicket(context));
                
                // Uploaded as raw bytes with the same mimetype string that processItem tests for
                // in replies.
                String result = WebUtil.callByteWebServiceForResult(url, data, "application/vnd.zalvovo.sam", WebUtil.RequestMethod.POST.name(), context);

                if (result != null) {
                    // getString throws JSONException when the reply has no node id entry, and the
                    // catch below turns that into false.
                    JSONObject resultJson = new JSONObject(result);

                    // Gets the node id from the server response
                    String nodeId = resultJson.getString(Metadata.Item.NODE_ID.getName());
                    if (nodeId != null) {
                        // Updates metadata at the server
                        url = new URL(WebUtil.getSyncMetadataUrl() + "?id=" + nodeId + "&alf_ticket="
                                + WebUtil.getAlfTicket(context));

                        // The node id returned by the server addresses this update, and the full
                        // toJson form is sent rather than only the custom values.
                        result = WebUtil.callJsonWebServiceForResult(url, metadata.toJson().toString().getBytes(),
                                WebUtil.RequestMethod.POST.name(), context);

                        if (result != null) {
                            // Deletes item from local DB since the server has
                            // it now
                            ContentProvider.deleteForGood(context, metadata);
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (NoValidTicket e) {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            return false;
        } catch (FileNotFoundException e) {
            CustomLog.e(TAG, e.getMessage());
            return false;
        } catch (IOException e) {
            CustomLog.e(TAG, e.getMessage());
            return false;
        } catch (JSONException e) {
            CustomLog.e(TAG, e.getMessage());
            return false;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    CustomLog.e(TAG, e.getMessage());
                }
            }
        }

        // Reached only when every step succeeded, because each failure path has already returned
        // false.
        return true;
    }
}
