/*
 * Pushes or pulls a batch of sync items against a web service from an AsyncTask. Each item is
 * handled on its own thread, and the background thread waits at a CyclicBarrier until every worker
 * has added its result to a shared list. That list then goes to the listener on the UI thread. The
 * syncAgain flag picks the direction: when false, metadata for NEW and UPDATED items is fetched by
 * id; when true, local changes are uploaded, posted or deleted. Server JSON becomes either a
 * Metadata object, whose links are fetched through a shared pool, or XML file info whose file is
 * downloaded, with destinations checked to stay under the root directory.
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
import com.zalvovo.app.persistance.model.Metadata.Link;
import com.zalvovo.app.persistance.model.XmlFile;
import com.zalvovo.app.sync.SyncTask.Item;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;
import com.zalvovo.app.utils.web.WebUtil.SyncMetadataInterface;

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
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncMetadata extends AsyncTask<Item, Void, ArrayList<Item>> {

    private static final String TAG = SyncMetadata.class.getSimpleName();

    /**
     * Used for every web call and for building Metadata; only the public constructor sets it, so
     * the private one alone leaves it null.
     */
    private Context context;
	private SyncMetadataInterface listener;
	/**
	 * When false, items are processed one after another on the background thread and callAwait
	 * does nothing.
	 */
	private boolean useBarrier = true;
	/**
	 * Chooses fetch (false) or push (true) in processItem and is handed back unchanged to the
	 * listener.
	 */
	private boolean syncAgain = false;
	
	
	private SyncMetadata(SyncMetadataInterface listener, boolean syncAgain) {
		this.listener = listener;
		this.syncAgain = syncAgain;
	}
	
	public SyncMetadata(
			SyncMetadataInterface listener, 
			boolean syncAgain, 
			Context context) {
		this(listener, syncAgain);
	    this.context = context;
	}
	
	
	/**
	 * A null params array returns null, and onPostExecute passes that null on to the listener.
	 */
	@Override
	protected ArrayList<Item> doInBackground(final Item... params) {
		
		if (params == null)
			return null;
		
		final ArrayList<Item> downloadedItems = new ArrayList<Item>();
		// One party per worker thread plus one for this thread. With 3 items there are 4 parties,
		// so this thread passes only after all three workers have added their results. With no
		// items there is 1 party and the await returns at once.
		final CyclicBarrier barrier = 
				new CyclicBarrier(params.length + 1);
		// Cleared once per run, before any worker thread is started.
		WebUtil.loadedInThisSync.clear();
		
		for (final Item item : params) {
			
			if (useBarrier) {
				new Thread() {
					@Override
					public void run() {
						// processItem catches every Exception, so a failing item still reaches
						// callAwait; a worker that skipped it would leave the barrier waiting.
						Item processed = processItem(item);
						// several worker threads add to the same list
						synchronized (downloadedItems) {
							downloadedItems.add(processed);
						}
						callAwait(barrier);
					}
				}.start();
				
			} else
				downloadedItems.add(processItem(item));
		}
		
		// Results sit in the order the workers finished, not the order of params.
		callAwait(barrier);
		return downloadedItems;
	}
	
	@Override
	protected void onPostExecute(ArrayList<Item> result) {
		// Runs on the UI thread; a null listener just drops the result.
		if (listener != null)
			listener.onSyncMetadataFinished(result, syncAgain);
	}
	
	/**
	 * Always returns the same Item; synced is set only when the server answered with parseable
	 * JSON, or when a NEW item was uploaded. Any exception is logged and the item comes back
	 * unsynced.
	 */
	private Item processItem(Item item) {
		URL url;
		try {
			String jsonResult = null;
			if (!syncAgain) {
				switch (item.status) {
				case NEW:
				case UPDATED:
					// The id is concatenated as-is, without URL encoding.
					url = new URL(WebUtil.getSyncMetadataUrl() +
							"?id=" + item.id +
							"&alf_ticket=" + WebUtil.getAlfTicket(context));
					
					jsonResult = WebUtil.callWebServiceForResult(
							url, WebUtil.RequestMethod.GET.name(), context);
					break;
					
				case DELETED:
					// No request is made, so jsonResult stays null and the item falls through to
					// the "Failed to retrieve metadata" log below.
					CustomLog.e(TAG, "This shouldn't be possible");
					break;
				default:
					break;
				}
			} else {
				
				switch (item.status) {
				case NEW:
					// No JSON is produced on this path: the item is synced when the upload succeeded.
					item.synced = handleNewItem(item.metadata, context);
					break;
					
				case UPDATED:
					// The mkdir call's outcome is only logged; the metadata POST below runs
					// whether or not the directory was created.
					url = new URL(WebUtil.getMkdirUrl() +
							URLEncoder.encode(
									item.metadata.
									getMetadataValue(Metadata.Item.FILE_PATH), 
									"UTF-8") +
							"&alf_ticket=" + WebUtil.getAlfTicket(context));
					
					// POST mkdir
					if (WebUtil.callWebService(url, context, WebUtil.RequestMethod.POST.name()))
						CustomLog.i(TAG, "Directory successfully created: " + item.metadata.getMetadataValue(Metadata.Item.FILE_PATH));
					
					// then POST on metadata
					url = new URL(WebUtil.getSyncMetadataUrl() + 
							"?id=" + item.metadata.getMetadataValue(Metadata.Item.NODE_ID) + 
							"&alf_ticket=" + WebUtil.getAlfTicket(context));
					
					// Only the custom values are sent, as bytes in the platform default charset.
					jsonResult = WebUtil.callJsonWebServiceForResult(
							url, item.metadata.toJsonCustomValues().toString().getBytes(), WebUtil.RequestMethod.POST.name(), context);
					break;
					
				case DELETED:
					// Deletion goes to the sync media URL with the DELETE method and the custom
					// values as body.
					url = new URL(WebUtil.getSyncMediaUrl() +
							"?id=" + item.metadata.getMetadataValue(
									Metadata.Item.NODE_ID) +
							"&alf_ticket=" + WebUtil.getAlfTicket(context));
					
					jsonResult = WebUtil.callJsonWebServiceForResult(
							url, item.metadata.toJsonCustomValues().toString().getBytes(), WebUtil.RequestMethod.DELETE.name(), context);
					break;
				default:
					break;
				}
			}
			
			if (jsonResult != null) {

				JSONObject json = WebUtil.getJSONObject(jsonResult);
				
				if (json != null) {
					
					// ! metadata node
					if ("application/vnd.zalvovo.sam".equals(json.get("mimetype"))) {
						
						// Replaces item.metadata with a Metadata built from the server JSON, so
						// the links read below come from the server's answer.
						item.metadata  = Reflection.newInstance(
								context,
								Metadata.class,
								JSONObject.class, 
								json);

						final List<Future<String>> futureList = 
								new ArrayList<Future<String>>();
						
						if (item.metadata.links != null)
							for (final Link link : item.metadata.links) {
								
								// Every link downloads concurrently on the shared pool, while this
								// thread fetches the attachment in the meantime.
								Future<String> fut = WebUtil.pool.submit(new Callable<String>() {
								
									@Override
									public String call() throws Exception {
										return WebUtil.downloadAndSaveIfNew(link, context);
									}
								});
								futureList.add(fut);
							}
						
						// attachment
						if (item.link != null)
							downloadFile(item, context);

						final List<Future<String>> futuresToRemove = 
								new ArrayList<Future<String>>();

						// wait until every link download has finished
						for (int t = futureList.size(); t > 0; t = futureList.size()) {
							
							Thread.sleep(1000);
							
							synchronized (futureList) {
								
								for (Future<String> fut : futureList)
									
									if (fut.isDone())
										futuresToRemove.add(fut);
								
								for (Future<String> fut : futuresToRemove)
									futureList.remove(fut);

								t = futureList.size();
							}
						}
						
					// ! xml metadata not of sam node type
					} else {

						// TODO: check if this is correct
						item.xmlFile = new XmlFile(json);
						// Local metadata's FILE_PATH wins over item.path when metadata exists.
						String path = item.metadata != null ?
								item.metadata.getMetadataValue(Metadata.Item.FILE_PATH) : item.path;
						
						File destination = new File(SystemInfo.getRootUrl(), path);
						// Canonical paths resolve "..", so a path like "../x" that leaves the root
						// throws here; the IOException handler catches it and the item stays
						// unsynced.
						if (!isWithinRoot(destination))
							throw new IOException("Destination outside root directory: " + path);
								
						FileUtils.downloadFile(
								item.id, 
								destination, 
								context);
					}
					
					// Both branches end here, so any parseable JSON answer marks the item synced.
					item.synced = true;
					return item;
				}
			}
			
			// On this path item.metadata must be non-null, since its NODE_ID is read for the log.
			if (jsonResult != null && item.status == Item.Status.DELETED) {
				
				CustomLog.i(TAG, "Metadata: " + 
						item.metadata.getMetadataValue(Metadata.Item.NODE_ID) + 
						" successfully deleted.");
			} else if (jsonResult == null && !item.synced)
				CustomLog.e(TAG, "Failed to retrieve metadata: " + item.name);

			return item;
			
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

		// Reached only after a caught exception, with item.synced left as it was before the
		// failure.
		return item;
	}
	
	/**
	 * Returns the downloaded bytes, or null when the item, its link or the body is missing.
	 * processItem ignores the return value.
	 */
	private static byte[] downloadFile(Item item, Context context) 
			throws IOException, NoInternetConnection, HttpException, AppOutOfDate {

		if (item == null)
			return null;

		byte[] downloadedContent = null;
		
		String shouldDown = item.link;
		if (shouldDown == null)
			return null;
		
		// Spaces become '+', so "my file.pdf" is requested as "my+file.pdf".
		if (shouldDown.contains(" "))
			shouldDown = shouldDown.replaceAll(" ", "+");

		URL url;
		try {
			
			url = new URL(
					WebUtil.addAlfTicket(WebUtil.getSyncUrl() + shouldDown, context));
			

			// The response is the file itself: its bytes are saved as they came, not read as text.
			InputStream in = WebUtil.callWebServiceForInputStream(url, context);
			if (in != null)
				downloadedContent = FileUtils.getBytes(in);
			
			if (downloadedContent == null)
				CustomLog.e(TAG, "Error downloading file: " + item.link);
			else {
				
				String dst;
				if (item.metadata != null)
					dst = item.metadata.getMetadataValue(Metadata.Item.FILE_PATH);
				else
					dst = item.path;
				
				// A missing or out-of-root destination only skips saving; the bytes are still
				// returned.
				if (dst == null)
					CustomLog.e(TAG, "Unable to create destination path: " +
							item.name + " --> File not saved.");
				else if (!isWithinRoot(new File(SystemInfo.getRootUrl(), dst)))
					CustomLog.e(TAG, "Destination outside root directory: " +
							item.name + " --> File not saved.");
				else
					FileUtils.saveFile(dst, downloadedContent);
				
			}
			
		} catch (NoValidTicket e) {
			CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
		
		} catch (MalformedURLException e) {
			CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			
		} catch (SocketTimeoutException e) {
			CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			
		}
		return downloadedContent;
	}
	
	/**
	 * Both paths are canonical, so links and ".." are resolved before comparing. With root
	 * /data/app, /data/app/a/b.txt passes. /data/appx/b.txt fails because a separator is appended
	 * to root before the prefix test.
	 */
	private static boolean isWithinRoot(File file) throws IOException {
		String root = new File(SystemInfo.getRootUrl(), ".").getCanonicalPath();
		String target = file.getCanonicalPath();
		if (target.equals(root))
			return true;
		if (!root.endsWith(File.separator))
			root += File.separator;
		return target.startsWith(root);
	}
	
	/**
	 * A broken barrier or an interrupt is only logged and the thread goes on, so doInBackground
	 * can then return before every worker has finished.
	 */
	private void callAwait(CyclicBarrier barrier) {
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
	 * Creates the parent directory remotely, uploads the local file's bytes, reads the new node id
	 * from the response, then posts the full metadata under that id. Any step failing returns
	 * false. The local record is removed only after the last call succeeds.
	 */
	public static boolean handleNewItem(
			Metadata metadata, 
			Context context)
					throws NoInternetConnection, 
					HttpException, 
					AppOutOfDate {

		RandomAccessFile aFile = null;

		try {

			String destFilePath = metadata.getMetadataValue(
					Metadata.Item.FILE_PATH);

			String destFile = new File(destFilePath).getParent();
			
			String dest = WebUtil.encode(destFile);
			
			if (!WebUtil.callWebService(
					context,
					new URL(
							WebUtil.getMkdirUrl() + dest + 
							"?alf_ticket=" + WebUtil.getAlfTicket(context)),
					WebUtil.RequestMethod.POST.name()))
				return false;
						
			// Joined as strings, unlike the File(root, path) form used elsewhere, so FILE_PATH
			// must bring its own separator when the root has no trailing one.
			String toRead = SystemInfo.getRootUrl() + 
					metadata.getMetadataValue(
					Metadata.Item.FILE_PATH);

			aFile = new RandomAccessFile(FileUtils.newFile(toRead), "r");
			
			// The whole file is held in memory, its length cast to int.
			byte[] fileBytes = new byte[(int) aFile.length()];

			aFile.read(fileBytes);

			String urlPart = WebUtil.encode(
					metadata.getMetadataValue(Metadata.Item.FILE_PATH));

			String result = WebUtil.callByteWebServiceForResult(
					new URL(WebUtil.getSyncMediaUrl() + 
							urlPart + 
							"?alf_ticket=" + WebUtil.getAlfTicket(context)), 
							fileBytes, "application/vnd.zalvovo.sam", 
							WebUtil.RequestMethod.POST.name(), context);

			if (result == null)
				return false;

			JSONObject json = new JSONObject(result);
			
			// getString throws JSONException when the key is missing; the catch below then returns
			// false.
			String nodeId = json.getString(Metadata.Item.NODE_ID.getName());
			if (nodeId == null)
				return false;

			String metadataUrl = WebUtil.getSyncMetadataUrl() + 
					"?id=" + nodeId +
					"&alf_ticket=" + WebUtil.getAlfTicket(context);

			if (WebUtil.callJsonWebServiceForResult(
					new URL(metadataUrl), 
					metadata.toJson().toString().getBytes(), 
					WebUtil.RequestMethod.POST.name(), 
					context) != null) {

				// Deleted only after both upload and metadata POST succeeded, so a failed push
				// keeps the local entry for a later try.
				ContentProvider.deleteForGood(context, metadata);
				return true;
				
			} else
				return false;

		} catch (NoValidTicket e) {
			CustomLog.e(TAG, e.getMessage(),
					Thread.currentThread().getStackTrace());

		} catch (FileNotFoundException e) {
			CustomLog.e(TAG, e.getMessage());

		} catch (IOException e) {
			CustomLog.e(TAG, e.getMessage());

		} catch (JSONException e) {
			CustomLog.e(TAG, e.getMessage());
			
		} finally {
			// Runs on every path, including early returns, so the file handle is always released
			// once opened.
			if (aFile != null)
				try {
					aFile.close();
				} catch (IOException e) {
					CustomLog.e(TAG, e.getMessage());
				}
		}
		
		// Reached only after one of the caught exceptions.
		return false;
	}
    
}
