/*
 * Brings local metadata in step with a server in rounds. start checks the app version off the main
 * thread, then executeSync hands locally new, updated or deleted metadata to SyncMetadata or, if
 * there is none, requests the delta URL, whose JSON reply reaches onResponse. onResponse removes
 * deleted items locally and hands the rest to SyncMetadata, whose callback onSyncMetadataFinished
 * writes the results to StaticMetadataDB and then either requests the delta again or posts
 * syncFinished to the main thread. timestamp and synchonizationSuccessful are shared by these
 * callbacks: syncFinished stores timestamp as the new anchor only if no step cleared the flag. The
 * launching task and the listener list are static, so all instances share them.
 */
package com.zalvovo.app.sync;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovo.app.App;
import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.db.MetadataOpenHelper2;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.exceptions.NoInternetConnection;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlFile;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.SamContent;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTask implements WebUtil.CallWebServiceInterface, WebUtil.SyncMetadataInterface {
	
	/**
	 * One entry to sync, built either from local Metadata, with only status and metadata set, or
	 * from a delta JSON object, with id, path, name, link, dates and metadataString. synced starts
	 * false, and an item still unsynced when onSyncMetadataFinished sees it marks the whole sync
	 * as failed.
	 */
	public static class Item{
		public String id;
		public String path;
		public String name;
		public Date modified;
		public Date created;
		public ArrayList<String> links;
		public Status status;
		public String link;
		public Metadata metadata;
		public String metadataString;
		public XmlFile xmlFile;
		
		public boolean synced = false;
		public String error;
		
		public static enum Status {
			DELETED, NEW, UPDATED
		}
	}
	
	/**
	 * Holds one parsed delta reply; onResponse fills only items and timestamp, putting every
	 * status into items and keeping the status on each Item.
	 */
	public class Delta {
		public ArrayList<Item> deleted = new ArrayList<SyncTask.Item>();
		public ArrayList<Item> new_ = new ArrayList<SyncTask.Item>();
		public ArrayList<Item> updated = new ArrayList<SyncTask.Item>();
		public ArrayList<Item> items = new ArrayList<SyncTask.Item>();
		public Timestamp timestamp;
	}

	private static final String TAG = SyncTask.class.getSimpleName();
	protected Context context; 
	/**
	 * Starts as the delta URL from WebUtil; each run of the launching task appends syncTarget and
	 * the from parameter to this same string, and the later delta request reuses it as built.
	 */
	private String syncDelta = WebUtil.getDeltaUrl();
	/**
	 * Starts true and is cleared by a parse failure or an unsynced item; nothing in this class
	 * sets it back, so one failure keeps syncFinished from moving the anchor for this instance.
	 */
	protected boolean synchonizationSuccessful = true;
	/**
	 * Holds the start time in milliseconds from onPreExecute until syncFinished subtracts it for
	 * the log.
	 */
	private long syncDuration;
	private CountDownTimer countDownTimer = null;
	/**
	 * The anchor read at the start, or 0 if none, later replaced by the server's timestamp from
	 * the delta reply.
	 */
	public Timestamp timestamp;
	
    /**
     * Shared by all instances: a new task is built only when none exists or the last one has
     * finished, so at most one launching task is pending or running.
     */
    private static AsyncTask<Void, Void, Void> asyncTask;

    public SyncTask(Context context) {
		this(context, null);
	}
    
    public SyncTask(FragmentActivity context) {
		this((Context)context, null);
	}
    
    public SyncTask(FragmentActivity context, SyncListener listener) {
  		this((Context)context, (listener!=null ? new SyncListener[] {listener} : null));
  	}
	
    /**
     * Listeners go into the static SyncListener.listener list rather than this instance, so they
     * hear whichever sync finishes next; syncFinished clears the list after notifying it.
     */
    public SyncTask(Context context, SyncListener[] listener) {
		this.context = context;
		if (listener != null) {
			for (SyncListener item : listener) {
				SyncListener.listener.add(item);
			}
		}
	}
    
    public SyncTask(FragmentActivity context, SyncListener[] listener) {
		this((Context)context, listener);
	}
	
	/**
	 * Gets a ticket and checks the app version in the background; only a true result starts the
	 * sync. An exception is logged and counts as not up to date, so nothing syncs and no listener
	 * is called.
	 */
	public void start(){
		new AsyncTask<Void, Void, Boolean>() {
			
			 protected Boolean doInBackground(Void... voids) {
				 try {
					String ticket = WebUtil.getAlfTicket(context);
					return WebUtil.isAppVersionUpToDate(context, ticket); 
				} catch (Exception e) {
					CustomLog.e(TAG,e);
				}
				 return false;
			 }
			
			 protected void onPostExecute(Boolean isUpToDate) {
				 if (isUpToDate){
				 		executeSync();
				 } 
			 }

		}.execute();
	}
	
	/**
	 * Optional suffix appended to the delta URL before the from parameter; null or empty adds
	 * nothing.
	 */
	private String syncTarget = null;
	
	private void executeSync() {
		if (asyncTask != null){
			// A pending task was built but never executed and is started now, still bound to the
			// SyncTask that built it; a running one means a sync is under way, so this call does
			// nothing.
			switch (asyncTask.getStatus()){
				case PENDING:
					asyncTask.execute();
					return;
				case RUNNING:
					return;
				default:
					break;
			}
		}
		
		asyncTask = new AsyncTask<Void, Void, Void>(){
			
			 protected void onPreExecute(){
				 syncDuration = System.currentTimeMillis();
				 if (context instanceof FragmentActivity){
					 // The cast in the next line needs the FragmentActivity to also be a
					 // MasterFragmentActivity.
					 final DialogFragment dialogFragment = new DialogFragment.Builder(DialogFragment.Type.PROGRESS).setTag(TAG).setMessage(R.string.msg_syncInProgress).build();
					 dialogFragment.show((MasterFragmentActivity)context);
					 // Fires once after 15.1 seconds; the ticks do nothing, and onFinish swaps the
					 // message only while the dialog still exists. syncFinished cancels it.
					 countDownTimer = new CountDownTimer(15100, 1000){
						 //only update if dialog is showing 
						 @Override
							public void onTick(long millisUntilFinished) {}
						 @Override
						 public void onFinish() {
							 if (dialogFragment.getDialog() != null) {
								 ((ProgressDialog) dialogFragment.getDialog()).setMessage(context.getResources().getString(R.string.msg_pleaseWaitLonger));
							 }
						 }
					 }.start();
				 }
			 }
			 
			 protected Void doInBackground(Void... voids) {
				 // Example: base URL plus syncTarget "x" and an anchor of 1000 gives base +
				 // "x?from=1000"; with no anchor, timestamp is 0 and no from parameter is sent.
				 if (TextUtils.isEmpty(syncTarget) == false){
					 syncDelta += syncTarget;
				 }
				 long anchor = AccountUtil.getAnchor();
				 if (anchor > 0){ //anchor is already set
					 timestamp = new Timestamp(anchor);
					 syncDelta = syncDelta.concat("?from=" + timestamp.getTime());
				 } else {
					 timestamp = new Timestamp(0); //reset the timestamp
				 }
				 try {
					// The one map is reused and each put replaces status, so the three selects
					// differ only in status; deleted rows are selected with the last argument
					// true.
					Map<String, String> keyValuePairs = new HashMap<String, String>();
					keyValuePairs.put("status", MetadataOpenHelper2.Status.N.name());
					ArrayList<Metadata> newItemList 	= StaticMetadataDB.select(context, keyValuePairs, false);
					keyValuePairs.put("status", MetadataOpenHelper2.Status.U.name());
					ArrayList<Metadata> updItemList 	= StaticMetadataDB.select(context, keyValuePairs, false);
					keyValuePairs.put("status", MetadataOpenHelper2.Status.D.name());
					ArrayList<Metadata> delItemList 	= StaticMetadataDB.select(context, keyValuePairs, true);
					
					// Local changes go first, through SyncMetadata with true as its second
					// argument; only when there are none is the delta requested directly, its
					// reply arriving in onResponse.
					if (newItemList.size()+updItemList.size()+delItemList.size() > 0) {
						ArrayList<Item> items = new ArrayList<SyncTask.Item>();
						addItems(items, newItemList, Item.Status.NEW);
						addItems(items, updItemList, Item.Status.UPDATED);
						addItems(items, delItemList, Item.Status.DELETED);
						
						if (App.isDebugging()){
							log(items);
						}
						
						SyncMetadata syncMetadata = new SyncMetadata(SyncTask.this, true, context);
						syncMetadata.execute(items.toArray(new SyncTask.Item[items.size()]));
					} else {
						URL url = new URL(syncDelta);
						WebUtil.CallWebService task = new WebUtil.CallWebService(context, url, WebUtil.WebService.callWebServiceForResult);
						task.setListener(SyncTask.this).execute();
					}
				} catch (Exception e) {
					// A failure here only logs and dismisses the dialog; syncFinished is not
					// called, so the timer keeps running and listeners are not notified.
					CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
					if (context instanceof FragmentActivity){ 
						DialogFragment.dismissDialog((FragmentActivity)context,TAG);
					}
				}
				 return null;
			 }
			
			
		};
		
		try {
			// When the check returns false the task is not executed here; a NoInternetConnection
			// thrown by the check is swallowed and the task runs anyway.
			if (!WebUtil.checkInternetConnectivity(context, true, asyncTask)){
				return;
			}
		} catch (NoInternetConnection e) {}
		asyncTask.execute();
	}
	
	protected void addItems(ArrayList<Item> items, ArrayList<Metadata> addItemList, Item.Status status){
		for (Metadata metadata : addItemList){
			addItem(items, metadata, status);
		}
	}
	
	/**
	 * Only status and metadata are set, which is why log prints metadata fields for these items.
	 */
	protected void addItem(ArrayList<Item> items, Metadata metadata, Item.Status status){
		Item item = new Item();
		item.status = status;
		item.metadata = metadata;
		items.add(item);
	}
	
	/**
	 * Reports only on the launching task; the metadata work and the delta request run in other
	 * tasks, so this can be false while their callbacks are still due.
	 */
	public static boolean isActive(){
		synchronized (TAG) {
			return asyncTask != null && !(asyncTask.getStatus() == AsyncTask.Status.FINISHED);
		}
	}
	
	@Override
	public void onResponse(com.zalvovo.app.sync.Result response) {
		// A null response or a non-String result ends the round with no items and no restart.
		if (response == null || (response.result instanceof String) == false) {
			syncFinished(false,null);  //null means failure
			return;
		}
		JSONObject json = WebUtil.getJSONObject((String)response.result);
		if (json != null) {
			try {
				@SuppressWarnings("rawtypes")
				Iterator keys = json.keys();
				Delta delta = new Delta(); 
				// Keys come in the JSON object's order; timestamp is read as a string of
				// milliseconds, e.g. "1500" becomes Timestamp(1500) and replaces the field at
				// once. Null or empty arrays are skipped.
				while (keys.hasNext()) {
					String key = (String) keys.next();
					if ("timestamp".equals(key)){
						timestamp = delta.timestamp = new Timestamp(Long.parseLong((String)json.get(key)));
						Log.e("sync-debug", "new deltaTimestamp is: "+delta.timestamp.getTime());
					} else if ("deleted".equals(key) && !json.isNull(key) && json.getJSONArray(key).length() > 0) { //test null          
						fillItemList(json, key, delta.items, Item.Status.DELETED);
					} else if ("new".equals(key) && !json.isNull(key) && json.getJSONArray(key).length() > 0) { //test null
						fillItemList(json, key, delta.items, Item.Status.NEW);
					} else if ("updated".equals(key) && !json.isNull(key) && json.getJSONArray(key).length() > 0) { //test null
						fillItemList(json, key, delta.items, Item.Status.UPDATED);
					}
				}
				
				if (App.isDebugging()){
					log(delta.items);
				}
				
				//delete local content of deleted items and drop them from the list
				Iterator<Item> iterator = delta.items.iterator();
				// Each deleted item is looked up locally by id and by path plus name, deleted for
				// good when found, and dropped from the list in every case, so SyncMetadata
				// receives only new and updated items.
				while (iterator.hasNext()){
					Item item = iterator.next();
					if (Item.Status.DELETED == item.status){
						item.metadata = StaticMetadataDB.select(context, item.id, FileUtils.newFileString(item.path, item.name));
					
						if (item.metadata != null){
							ContentProvider.deleteForGood(context, item.metadata);
						}
						iterator.remove();
					}
				}
				
				// Each listener gets onItemReceived(null) once before SyncMetadata runs with false
				// as its second argument.
				if (delta.items != null & delta.items.size()>0){
					for (SyncListener item : SyncListener.listener){
						item.onItemReceived(null);
					}
					
					SyncMetadata task = new SyncMetadata(this, false, context);
					task.execute(delta.items.toArray(new Item[delta.items.size()]));
				} else {
					// An empty delta finishes without restart and keeps the flag, so the server
					// timestamp can become the anchor.
					syncFinished(false, delta.items);  //no items means no failure
				}
				
				
			} catch (JSONException e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
				// nothing was applied, so a timestamp already read must not become the anchor
				synchonizationSuccessful = false;
				syncFinished(false,null);
			}
		} else {
			// A string that WebUtil cannot turn into a JSON object ends the round with no items.
			syncFinished(false,null);
		}
	}
	
	/**
	 * Turns each object of the array at key into an Item of the given status, reading only the
	 * listed keys and ignoring others. Reading path first fills name from the last segment, e.g.
	 * "/a/b.xml" gives "b.xml"; a name key read later overrides it. modified and created are
	 * parsed with DateUtils.
	 */
	private void fillItemList(JSONObject json, String key, ArrayList<Item> items, Item.Status status) {
		JSONArray jsonArray;
		JSONObject jsonObject;
		try {
			@SuppressWarnings("rawtypes")
			Iterator keys;
			jsonArray = json.getJSONArray(key);
			for (int i=0; i<jsonArray.length(); i++) {
				jsonObject = jsonArray.getJSONObject(i);
				keys = jsonObject.keys();
				Item item = new Item();
				item.status = status;
				while (keys.hasNext()) {
					String keyChild = (String) keys.next();
					if ("id".equals(keyChild)) {
						item.id = (String)jsonObject.get(keyChild);
					} else if ("path".equals(keyChild)) {
						item.path = (String)jsonObject.get(keyChild);
						
						if (item.path!=null && (item.name==null || "".equals(item.name))){
							//no name given yet, so read it from the path
							item.name = new File(item.path).getName();
						}
					} else if ("link".equals(keyChild)) {
						item.link = (String)jsonObject.get(keyChild);
					} else if ("metadata".equals(keyChild)) {
						item.metadataString = ((String)jsonObject.get(keyChild));
					} else if ("name".equals(keyChild)){
						item.name = (String)jsonObject.get(keyChild);
					} else if ("modified".equals(keyChild)){
						String modified = (String)jsonObject.get(keyChild);
						item.modified = DateUtils.parse(modified);
					} else if ("created".equals(keyChild)){
						String created = (String)jsonObject.get(keyChild);
						item.created = DateUtils.parse(created);
					}
				}
				if (item != null) {
					items.add(item);
				}
			}
		} catch (JSONException e) {
			// A malformed entry stops reading this array, but items already added are kept. The
			// anchor stays, so the next sync asks for the rest of the array again.
			synchonizationSuccessful = false;
			CustomLog.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Writes one line per item at info level, preferring the local Metadata fields when present;
	 * it is called only when App.isDebugging() is true.
	 */
	private void log(ArrayList<Item> items) {
		StringBuilder builder = new StringBuilder("Synchronize:");
		if (items!=null && items.size()>0) {
			for (Item item : items){
				if (item.metadata!=null) {
					builder.append("\n[" + item.status + "] name: " + item.metadata.filename + ", path: " + item.metadata.getMetadataValue(Metadata.Item.FILE_PATH) + ", nodeId: " + item.metadata.id);
				} else {
					builder.append("\n[" + item.status + "] name: " + item.name + ", path: " + item.path + ", nodeId: " + item.id);
				}				
			}
		}
		CustomLog.i(SyncTask.TAG, builder.toString());
	}

	@Override
	public void onSyncMetadataFinished(ArrayList<Item> result, boolean secondRound) {
		// Copied into a final local so the anonymous task can read it.
		final boolean syncAgain = secondRound;
		
		new AsyncTask<SyncTask.Item, Void, Void>(){

			@Override
			protected Void doInBackground(Item... items) {
				ArrayList<Metadata> metadataSetNew 			= new ArrayList<Metadata>();
				ArrayList<Metadata> metadataSetUpdated 		= new ArrayList<Metadata>();
				ArrayList<Metadata> metadataSetDeleted 		= new ArrayList<Metadata>();
				ArrayList<XmlFile> xmlFileSet 				= new ArrayList<XmlFile>();
					
				if (items != null){
					for (Item item : items){
						if (item.synced == false){
							synchonizationSuccessful = false;
						}
						if (item.metadata!=null && item.status!=null){
							switch (item.status) {
							case DELETED:
								metadataSetDeleted.add(item.metadata);
								break;
							case NEW:
								// An uploaded new item was removed locally by handleNewItem; the
								// delta brings it back under the id the server gave it.
								if (syncAgain && item.synced) break;
								// A new item whose file path already has local metadata is written
								// as an update rather than an insert.
								if (ContentProvider.getMetadataByFilePath(context,item.metadata.getMetadataValue(Metadata.Item.FILE_PATH)) != null){
									metadataSetUpdated.add(item.metadata);
								} else {
									metadataSetNew.add(item.metadata);
								}
								break;
							case UPDATED:
								metadataSetUpdated.add(item.metadata);
								break;
							}
						} else if (item.xmlFile != null){
							xmlFileSet.add(item.xmlFile);
						}
					}
				
					StaticMetadataDB.insert(context, metadataSetNew);
					StaticMetadataDB.update(context, metadataSetUpdated);
					StaticMetadataDB.delete(context, metadataSetDeleted);
					StaticMetadataDB.clean(context);
				}
				
				//reload data
				if (syncAgain){
					try {
						// Requests the same syncDelta string, already holding any from parameter;
						// the reply comes back through onResponse. A bad URL is only logged and
						// syncFinished is not reached.
						WebUtil.CallWebService task = new WebUtil.CallWebService(context, new URL(syncDelta), WebUtil.WebService.callWebServiceForResult);
						task.setListener(SyncTask.this).execute();
					} catch (MalformedURLException e) {
						CustomLog.e(TAG, e.getMessage());
					}
				} else {
					// the restart check and syncFinished walk the activity's fragments, which only the main thread may do
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// The restart check runs only when items is not null.
							syncFinished(items != null && checkIfRestartIsNecessary(xmlFileSet, metadataSetNew, metadataSetUpdated), Arrays.asList(items));
						}
					});
				}
				
				return null;
			}
			
		}.execute(result.toArray(new SyncTask.Item[result.size()]));
	}
	
	@SuppressLint("NewApi")
	protected void syncFinished (boolean restartNecessary, List<Item> items){
		// Integer division, e.g. 2500 ms logs as 2 seconds.
		CustomLog.i(TAG,"Sync finished in " + (System.currentTimeMillis()-syncDuration)/1000 + " seconds");
		if (countDownTimer!=null){
			countDownTimer.cancel();
		}
		// Example: a server timestamp of 1500 with no failure stores 1500, so the next run asks
		// from=1500; 0 is never stored.
		if (synchonizationSuccessful && timestamp.getTime() > 0){
			AccountUtil.putAnchor(timestamp.getTime());
		}
		
		StaticMetadataDB.clean(context);
		
		boolean requestRefresh = false;
		MainFragmentActivity mainActivity = MainFragmentActivity.getInstance();
		if (mainActivity != null) {
			MasterFragment currentFragment = mainActivity.getCurrentFragment();
			
			if (currentFragment != null){
				// Refresh is requested when the current frame's root metadata equals some item's
				// metadata, or when the frame has none; with no items there is no refresh.
				if (currentFragment.getAbstractFrame() != null && items != null && !items.isEmpty()){
					Metadata metadata = currentFragment.getAbstractFrame().getRootMetadata();
					if (metadata != null){
						for (Item item : items){
							if (metadata.equals(item.metadata)){
								requestRefresh = true;
								break;
							}
						}
					} else {
						requestRefresh = true;
					}
				}
			}
		}
		
		// After this loop the list is cleared, so a listener is told of one finished sync only.
		for (SyncListener item : SyncListener.listener){
			item.onSyncFinished();
		}
		SyncListener.listener.clear();
			
		if (context instanceof FragmentActivity ){
			DialogFragment.dismissDialog((FragmentActivity)context,TAG);			
		}
		
		// A restart resets to the initial fragment; otherwise refresh gets the flag worked out
		// above.
		if (restartNecessary) {
			MainFragmentActivity.resetInitialFragment();
		} else {
			MainFragmentActivity.refresh(requestRefresh);
		}
	}
	
	/**
	 * Check for XML or App-files if app restart is needed
	 * @return true if restart is needed
	 */
	private boolean checkIfRestartIsNecessary(List<XmlFile> xmlFileSet, List<Metadata> metadataSetNew, List<Metadata> metadataSetUpdated) {
		boolean restartNecessary = false;
		
		for (XmlFile item : xmlFileSet){
			// Without a name, the last segment of the path is used.
			if (item.name == null && item.path != null){
				item.name = new File(item.path).getName();
			} 
			// strings.xml counts only when its path contains the default locale's language name as
			// that locale displays it, e.g. "English"; app.xml always counts.
			if ("strings.xml".equals(item.name) && item.path.contains(Locale.getDefault().getDisplayLanguage())) { // only reload if current language
				restartNecessary = true;
				break;
			} else if ("app.xml".equals(item.name)) { 
				restartNecessary = true;
				break;
			}
		}
		
		// With no main activity a restart is always reported.
		if (MainFragmentActivity.getInstance() == null){
			restartNecessary = true;
		}else {
			MasterFragment currentFragment = MainFragmentActivity.getInstance().getRootFragment();
			
			if (currentFragment != null){
				AbstractFrame abstractFrame = currentFragment.getAbstractFrame();
				// A folder showing a single item needs a restart when its first child was newly
				// written or updated.
				if (abstractFrame instanceof Folder){ //current item is folder --> check for refresh
					if (((Folder) abstractFrame).showSingleSam()){
						Metadata metadata = (Metadata) ((Folder) abstractFrame).getChildren().get(0);
						if (metadata!=null && metadataSetNew.contains(metadata) || metadataSetUpdated.contains(metadata)){
							restartNecessary = true;
						}
					} else if (((Folder) abstractFrame).showSingleSam){
						//TODO: check here for changes in target
					}
				} else if (abstractFrame instanceof SamContent){
					Metadata metadata = ((SamContent) abstractFrame).getRootMetadata();
					if (metadata!=null && metadataSetNew.contains(metadata) || metadataSetUpdated.contains(metadata)){
						restartNecessary = true;
					}
					// A SamContent opened from a folder with more than one child also needs a
					// restart.
					AbstractFrame original = ((SamContent) abstractFrame).getOriginal();
					if (!restartNecessary && original instanceof Folder && ((Folder)original).getChildren().size() > 1){
						restartNecessary = true;
					}
				}
			}
		}
		return restartNecessary;
	}
	
}
