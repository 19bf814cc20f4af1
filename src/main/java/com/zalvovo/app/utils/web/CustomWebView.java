/*
 * Displays a Web frame either as HTML text or as a URL, building the content on a background task
 * and handing it to the WebView on the UI thread. load runs loadAsync, which first asks hasChanged
 * whether a reload is needed, then resolves inline HTML, raw or asset resources, local files
 * (downloaded by id when absent) or HTTP URLs with an optional ticket. After an HTML file is read,
 * logAndDownloadMissingFiles scans it on a second task for id-named file references, records their
 * modification times in relatedFiles and fetches absent ones, so a later hasChanged sees them as
 * newer. initView configures the settings, the WebViewClient and a WebChromeClient that turns
 * JavaScript alerts, confirms and prompts into app dialogs.
 */
package com.zalvovo.app.utils.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalvovo.app.App;
import com.zalvovo.app.Constants;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.WebViewFragment;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Html;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.persistance.model.elements.HttpAlfTicket;
import com.zalvovo.app.persistance.model.elements.Web;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.FileExtensionFilter;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.StreamUtils;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CustomWebView extends WebView {

	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Matches an id made of five groups of 8, 4, 4, 4 and 12 lowercase letters or digits; used to
	 * pull the download id out of a missing file's name.
	 */
	private static final Pattern nodeId = Pattern.compile("([0-9a-z]{8}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{12})");

	/**
	 * Matches a relative path of word characters and slashes ending in such an id plus an
	 * extension, e.g. media/img/<id>.png; each match is one related file of the loaded HTML.
	 */
	private static final Pattern relativePath = Pattern.compile("([\\w+\\/]+[0-9a-z]{8}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{12}\\.\\w+)");

	/**
	 * Modification time of the HTML file last read by loadAsync; hasChanged reloads when the file
	 * on disk is newer than this.
	 */
	private long lastModified;

	/**
	 * Base URL passed to loadDataWithBaseURL; switched to the raw or asset location when content
	 * comes from there, and it stays switched for later loads.
	 */
	private String baseUrl = Constants.BASE_URL_ROOT;

	/**
	 * Value last produced by loadAsync: a URL, inline HTML or the text read from a file; null
	 * means nothing has been loaded yet, which makes hasChanged return true.
	 */
	private String contentOrUrl;

	private MasterFragment parentFragment;

	/**
	 * Only Web frames are kept; setAbstractFrame ignores any other frame type and leaves the
	 * previous value in place.
	 */
	private Web webViewFrame;

	//modification date for every file
	private Map<File, Long> relatedFiles = new HashMap<File, Long>();

	public CustomWebView(Context context) {
		super(context, null);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The fragment is stored for hasChanged, the HTTP ticket and progress updates.
	 */
	public CustomWebView(MasterFragment parentFragment, AbstractFrame frame) {
		super(parentFragment.getActivity());
		this.parentFragment = parentFragment;
		setAbstractFrame(frame);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.webViewStyle);
	}

	public void setAbstractFrame(AbstractFrame frame){
		if (frame instanceof Web) {
			this.webViewFrame = (Web) frame;
		}
	}

	public void setParentFragment(MasterFragment fragment){
		parentFragment = fragment;
	}

	/**
	 * Returns without loading when no Web frame is set. The work runs on an AsyncTask so file
	 * reads and downloads stay off the UI thread, while onPostExecute hands the result to the
	 * WebView on the UI thread.
	 */
	public void load() {
		if (webViewFrame == null) {
			CustomLog.e(TAG, "AbstraceFrame is null");
			return;
		}

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return loadAsync();
			}

			protected void onPostExecute(String contentUrl) {
				// A null result means the content is unchanged or could not be produced, so
				// whatever page is shown stays.
				if (contentUrl != null) {
					if (webViewFrame instanceof Html) {
						// Html content is HTML text, rendered against baseUrl so its relative
						// references resolve against the raw, asset or default root location.
						loadDataWithBaseURL(baseUrl, contentUrl, "text/html", "utf-8", null);
					}
					else if (webViewFrame instanceof Http) {
						loadUrl(contentUrl);
					} else {
						CustomLog.e(TAG, "Couldn't determine AbstractFrame instance.");
					}
				}
			}

		}.execute();

	}

	/**
	 * Runs on the background thread. Returns null when hasChanged says no reload is needed;
	 * otherwise resolves the frame's value into HTML text or a URL and stores it in contentOrUrl.
	 */
	private String loadAsync(){
		String result = null;

		if (!hasChanged(webViewFrame)) {
			CustomLog.i(TAG, "Content already loaded.");
			return result;
		}

		contentOrUrl = webViewFrame.getContentOrUrl();

		if (webViewFrame instanceof Html) {
			//inline HTML content is used as it is, otherwise content is a path to a file
			if (!TextUtils.isEmpty(contentOrUrl) && !contentOrUrl.contains("<html>")) {

				File tmpFile, file;

				tmpFile = new File(contentOrUrl);
				// The absolute path picks the source: e.g. /raw/page.html is read from the raw
				// resource named page, /assets/page.html from the asset page.html, anything else
				// from the app's file storage.
				String path = tmpFile.getAbsolutePath();

				if (path.startsWith("/raw")) {
					baseUrl = "file:///android_raw/";
					String filename = FileExtensionFilter.getFilenameWithoutExtension(tmpFile.getName());
					int resId = App.getResourceId(filename, App.CustomResourceType.RAW);
					contentOrUrl = FileUtils.getRawFileContent(resId, getContext());
					// Raw and asset content return early, so lastModified and relatedFiles are not
					// updated for them.
					return contentOrUrl;
				}
				if (path.startsWith("/assets")) {
					baseUrl =  "file:///android_asset/";
					// Only the last path segment is passed to the asset reader.
					contentOrUrl = FileUtils.getAssetsFileContent(tmpFile.getName(), getContext());
					return contentOrUrl;
				} 


				// The file name without extension serves as the id for lookup and download, e.g.
				// docs/1234.html gives id 1234 searched in directory docs.
				String id = FileExtensionFilter.getFilenameWithoutExtension(tmpFile.getName());
				File parent = new File(tmpFile.getParent() != null ? tmpFile.getParent() : "");
				file = FileUtils.fileById(id, parent.getPath());

				//in case the file does not exist on client? download it
				if (file == null) {
					CustomLog.e(TAG, "File not found: " + tmpFile.getAbsolutePath());
					byte[] bytes;
					try {
						// Fetches the bytes for this id under "media" and saves them below the
						// root directory at the original relative path; a failure is logged and
						// file stays null.
						bytes = FileUtils.downloadFile("media", id, getContext());
						file = FileUtils.saveFile(FileUtils.newFile(SystemInfo.getRootUrl(), tmpFile.getPath()), bytes);
					} catch (Exception e) {
						CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
					}
				}

				if (file != null) {
					try {
						// The file text replaces the path and the file time is stored for
						// hasChanged; if reading fails a short placeholder page is shown instead.
						contentOrUrl = StreamUtils.getStringFromFile(file.getAbsolutePath());
						lastModified = file.lastModified();
					} catch (Exception e) {
						CustomLog.e(TAG, e.getMessage());
						contentOrUrl = "<html align=\"center\" style=\"padding-top:100px;\">Unable to parse content</html>";
					} 
				} 

				// Starts a second background task that scans the resulting text for referenced
				// files; it does not delay the return below.
				logAndDownloadMissingFiles(contentOrUrl);
			}

		} else if (webViewFrame instanceof Http) {
			//check if current instance of webView frame is HttpAlfTicket. Append alf ticket if this is the case
			if (webViewFrame instanceof HttpAlfTicket) {
				try {
					 // On failure the URL is kept without the ticket and still loaded.
					 contentOrUrl = WebUtil.addAlfTicket(contentOrUrl, parentFragment.context);
				} catch (Exception e) {
					CustomLog.e(TAG, e.getMessage());
				}
			}
		}  

		if (contentOrUrl == null) {
			CustomLog.e(TAG, "Unable to load content: content id null.");
		}

		return contentOrUrl;
	}


	/**
	 * Configures the passed view's settings and clients for the given fragment, while the
	 * debugging flag, the touch listener and the early focus request act on this instance.
	 */
	@SuppressLint({"NewApi", "SetJavaScriptEnabled", "ClickableViewAccessibility"})
	public void initView(WebView view, final MasterFragment fragment) {

		if (App.isDebugging() && App.availableInAPI(Build.VERSION_CODES.KITKAT)) {
			// Lets desktop developer tools inspect the pages, only in debug runs on KitKat and
			// later.
			setWebContentsDebuggingEnabled(true);
		}

		// Below GINGERBREAD_MR1 focus is requested on touch down and up when the view lacks it;
		// returning false leaves each touch to the WebView's own handling.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.requestFocus(View.FOCUS_DOWN);
			setOnTouchListener(new OnTouchListener() {

				@Override
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View v, MotionEvent event) {

					switch(event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus())
						{
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			});
		}

		WebSettings settings = view.getSettings();
		settings.setLoadsImagesAutomatically(true);
		// Page scripts, including the alert, confirm and prompt calls handled by the chrome client
		// below, need JavaScript on.
		settings.setJavaScriptEnabled(true);
		settings.setNeedInitialFocus(false);

		view.setVerticalScrollBarEnabled(false);
		view.setHorizontalScrollBarEnabled(false);

		if (App.availableInAPI(Build.VERSION_CODES.GINGERBREAD_MR1)) {
			view.requestFocus(View.FOCUS_DOWN);
		}

		if (App.availableInAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
			// Stops pages loaded from file URLs, such as those using the asset or raw base URL,
			// from reading content of other origins.
			settings.setAllowUniversalAccessFromFileURLs(false);
		}

		try {
			// Creates the client through its single MasterFragment constructor; if creation fails
			// the error is logged and the view keeps whatever client it had.
			CustomWebViewClient webViewClient = Reflection.newInstance(fragment.context, 
					CustomWebViewClient.class, new Class[]{MasterFragment.class} ,new Object[]{fragment});

			view.setWebViewClient(webViewClient);
		} catch (Exception e) {
			CustomLog.e(TAG, e.getMessage(), Thread.currentThread());
		}


		view.setWebChromeClient(new WebChromeClient() {

			private String TAG = WebChromeClient.class.getSimpleName();

			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				// the user decides, for this request only
				fragment.showDialog(new DialogFragment.Builder(DialogFragment.Type.ALERT).setTitle(R.string.msg_shareLocation).setMessage(origin)
						.setListener(new DialogFragment.DialogListenerImpl() {

							@Override
							public void onCancelOrDismiss() {
								// Any close other than accepting denies the location request.
								callback.invoke(origin, false, false);
							}

							@Override
							public void onAccept() {
								callback.invoke(origin, true, false);
							}

						}));
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Returning true tells the WebView the app shows the dialog; the script waits
				// until the listener confirms or cancels result.
				showDialog(DialogFragment.Type.ALERT, App.getStringResource(R.string.msg_warningDialog_title), message, false, result);
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// Like the alert but with a cancel button, so the script's confirm call yields
				// false on cancel or dismiss and true on OK.
				showDialog(DialogFragment.Type.ALERT, App.getStringResource(R.string.msg_confirmation), message, true, result);
				return true;
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				if (consoleMessage != null) {
					CustomLog.i(TAG, consoleMessage.lineNumber() + "(" + consoleMessage.sourceId() + "):" + consoleMessage.message());
				}
				// False keeps the WebView's default console handling in addition to this log line.
				return false;
			}

			/* (non-Javadoc)
			 * @see android.webkit.WebChromeClient#onJsPrompt(android.webkit.WebView, java.lang.String, java.lang.String, java.lang.String, android.webkit.JsPromptResult)
			 */
			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

				boolean create = false;
				// The prompt is answered at once, so the script's prompt call returns without
				// waiting for a dialog; defaultValue is used as a JSON command instead.
				result.confirm();

				if (fragment.activity != null) {

					// defaultValue is read as JSON: a dismiss key closes the dialog named by
					// message, type toast shows message as a short toast, a message key replaces
					// the text. E.g. prompt('x', '{"message":"Saving"}') shows a progress dialog
					// reading Saving.
					if (defaultValue != null) {
						try{
							JSONObject obj = new JSONObject(defaultValue);

							if (obj.has("dismiss")) {
								DialogFragment.dismissDialog(fragment, message);
								return true;
							} else if ((obj.has("type") && "toast".equals(obj.getString("type")))) {
								fragment.makeToast(message, Toast.LENGTH_SHORT);
								return true;
							} else if (obj.has("message")) {
								message = obj.getString("message");
							}

						} catch (Exception e) {
							// Text that is not JSON is only logged and the original message goes
							// to the progress dialog.
							CustomLog.e(TAG, e.getMessage());
						}
					}

					//create dialog
					fragment.showDialog(new DialogFragment.Builder(DialogFragment.Type.PROGRESS).setMessage(message));
					create = true;
				}
				// False is returned only when the fragment has no activity.
				return create;
			}

			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
				super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
			}


			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Uses the outer view's parentFragment, not the fragment passed to initView.
				if (parentFragment != null) {
					MasterFragmentActivity a = (MasterFragmentActivity) parentFragment.getActivity();
					if (a != null) {
						// Progress arrives as 0 to 100 and is scaled by 100, e.g. 42 becomes 4200,
						// before going to the activity and to WebViewFragment.onPageFinished,
						// which is called on every change.
						int progress = newProgress * 100;
						a.setSupportProgress(progress);

						if (parentFragment instanceof WebViewFragment) {
							((WebViewFragment)parentFragment).onPageFinished(progress);
						}
					}
				}
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// Only logs; the callback is never called, so no custom view is shown.
				CustomLog.v(TAG, "Trying to show custom view");
			}

			// Maps the dialog onto the JavaScript result: accept confirms, any cancel or dismiss
			// cancels; cancable adds the cancel button.
			private void showDialog(DialogFragment.Type type, String title, String message, boolean cancable, final JsResult result){
				CustomLog.i(TAG, message);

				DialogFragment.Builder builder = new DialogFragment.Builder(type).setTitle(title)
						.setMessage(message)
						.setListener(new DialogFragment.DialogListenerImpl() {

							@Override
							public void onCancelOrDismiss() {
								result.cancel();
							}

							@Override
							public void onAccept() {
								result.confirm();
							}

						}).setPositiveButtonLabel(android.R.string.ok);

				if (cancable) {
					builder.setNegativeButtonLabel(android.R.string.cancel);
				}

				fragment.showDialog(builder);
			}
		});

	}

	/**
	 * Checks if the content of the given frame has to be loaded again
	 *
	 * @param frame frame to check
	 * @return true if the content has changed, false otherwise
	 */
	private boolean hasChanged(Web frame){
		boolean changed = true;

		// A reload is forced when there is no frame, nothing was loaded yet, the parent reports
		// changed metadata, or the frame is Http, so Http pages always reload.
		if (frame == null 
				|| contentOrUrl == null 
				|| parentFragment.metadataChanged()
				|| frame instanceof Http) {		
			return changed;
		}

		if (frame instanceof Html) {	
			String url = frame.getContentOrUrl();

			if (!TextUtils.isEmpty(url)) {

				//in case the file corresponding to HTML Frame exists on client? check last modification timestamp
				File file = FileUtils.newFile(SystemInfo.getRootUrl(), url);

				// When the file is missing, the check falls through to the string comparison
				// below.
				if (file != null && file.exists()) {
					// Example: lastModified 1000 and the file now at 1500 means reload; after
					// modifyModificationDate the unchanged file at 1000 also counts as newer.
					if (file.lastModified() > lastModified) {
						return changed;
					}

					//check if any related file has changed
					Long modificationDate = 0l;
					// A related file recorded while missing has time 0, so once downloaded its new
					// time is larger and the page reloads.
					for(Map.Entry<File, Long> entry: relatedFiles.entrySet()){
						file = entry.getKey();
						modificationDate = entry.getValue();
						if (file.lastModified() > modificationDate) {
							return changed;
						}
					}

					return false;
				} 
			}
		}

		//maybe metadata was changed, but if it relates to the same resource, don't consider it as changed.
		if (!contentOrUrl.equals(frame.getContentOrUrl())) {
			// contentOrUrl holds what loadAsync last produced (URL, inline HTML or file text) and
			// is compared here with the frame's current value.
			return changed;
		}

		return false;

	}

	/**
	 * Does nothing for empty content; otherwise runs on its own AsyncTask, separate from the one
	 * in load.
	 */
	private void logAndDownloadMissingFiles(final String content) {

		if (TextUtils.isEmpty(content)) {
			return;
		}

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Order matters: the map is rebuilt first, then its absent entries are listed and
				// fetched.
				collectRelatedFiles(content);
				ArrayList<File> missingFiles = logMissingFiles(relatedFiles);
				downloadMissingFiles(missingFiles);
				return null;
			}

			/**
			 * Collects all files referenced by a relative link in the content, together with their last modification date
			 * @param content
			 */
			private void collectRelatedFiles(String content){
				// Cleared so the map holds only files referenced by the latest content; hasChanged
				// reads this same map.
				relatedFiles.clear();
				Matcher matcher = relativePath.matcher(content);

				while(matcher.find()){

					String relativePath = matcher.group();
					// Each match resolves below the root directory; the stored time is 0 when the
					// file does not exist yet.
					File file = FileUtils.newFile(SystemInfo.getRootUrl(), relativePath);

					if (file != null) {
						// Repeated references to the same path keep a single entry, since File
						// keys compare by path.
						relatedFiles.put(file, file.lastModified());
					}
				} 
			}


			/**
			 * Log files that don't exist on client
			 * @param relatedFiles
			 */
			private ArrayList<File> logMissingFiles(Map<File, Long> relatedFiles){

				ArrayList<File> list = new ArrayList<File>();

				for(Map.Entry<File, Long> entry: relatedFiles.entrySet()){
					File file = entry.getKey();
					if (file == null || !file.exists()) {
						list.add(file);
						CustomLog.e(TAG, "File doesn't exist: " + file.getAbsolutePath());
					}
				}

				return list;
			}

			private void downloadMissingFiles(List<File> files){
				for (File file : files) {
					downloadMissingFile(file);
				}
			}

			// The first id-shaped match in the file name is fetched under "media" and saved at the
			// file's own path; names without one are skipped.
			private void downloadMissingFile(File file){
				if (file == null) {
					return;
				}

				//try to get id from filename
				Matcher m = nodeId.matcher(file.getName());
				if (m.find()) {

					byte[] bytes;
					try {
						bytes = FileUtils.downloadFile("media", m.group(), getContext());
						file = FileUtils.saveFile(file.getAbsoluteFile(), bytes);
					} catch (Exception e) {
						// Failures are only logged, so the file stays missing until a later load
						// retries.
						CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
					}
				}
			}

		}.execute();
	}

	public void modifyModificationDate(){
		// Lowering the stored time by one makes the next hasChanged treat the unchanged main file
		// as newer while it exists, forcing a reload, e.g. 1000 becomes 999.
		this.lastModified = this.lastModified - 1;
	}

	@Override
	public void destroy() {
		// Detaches both clients and drops the frame, fragment and content before the WebView
		// itself is destroyed.
		setWebChromeClient(null);
		setWebViewClient(null);
		webViewFrame = null;
		parentFragment = null;
		contentOrUrl = null;
		super.destroy();
	}
}
