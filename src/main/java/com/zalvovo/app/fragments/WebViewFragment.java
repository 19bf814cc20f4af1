/*
 * Hosts a CustomWebView for a Web frame and acts as the native side of a script bridge with the
 * page. onHandleProtocol reads the "script" query value of an intercepted URL. It dispatches to
 * handlers that either push JSON into the page through javascript: URLs, or send a
 * notification-delete or mark-read request to the repository service; on a successful Boolean
 * result, onResponse then calls the matching page function. webViewFrame, set by setAbstractFrame,
 * feeds every handler, and the web view is built in onCreate from it, so the frame must be set
 * first. The view instance outlives onDestroyView and is destroyed only in onDestroy.
 */
package com.zalvovo.app.fragments;

import android.annotation.SuppressLint;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zalvovo.app.App;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.adapter.PagerAdapterInterface;
import com.zalvovo.app.broadcast.NetworkStateReceiver;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.listener.Listener;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.persistance.model.elements.Web;
import com.zalvovo.app.push.Gcm;
import com.zalvovo.app.push.GcmIntentService;
import com.zalvovo.app.sync.Result;
import com.zalvovo.app.utils.CollectionUtils;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.CustomWebView;
import com.zalvovo.app.utils.web.CustomWebViewClient;
import com.zalvovo.app.utils.web.ProtocolHandler;
import com.zalvovo.app.utils.web.WebUtil;
import com.zalvovo.app.views.ViewUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends MasterFragment implements CustomWebViewClient.WebViewClientListener, WebUtil.CallWebServiceInterface
{
	private static final String TAG = WebViewFragment.class.getSimpleName();

	/**
	 * Progress value that counts as fully loaded; onPageFinished hides the spinner only when it
	 * receives exactly this value.
	 */
	private final int maxProgress = 10000;

	/**
	 * Read by canGoBack, which resets it to true after each call, so setting it false vetoes only
	 * the next check.
	 */
	public boolean canReallyGoBack = true;

	private CustomWebView webView;
	private ProgressBar progressBarICS;

	private Web webViewFrame;

	public enum Script
	{
		/**
		 * onHandleProtocol matches these names as substrings in declaration order and runs only
		 * the first match, so SET_OPTION_CODES is tested before SET_VALUES.
		 */
		SET_OPTION_CODES("setOptionCodes"), SET_VALUES("setValues"), INIT_SCRIPT("initScript"), REQUEST_DELETE_NOTIFICATION("deleteNotification"), REQUEST_UPDATE_UNREAD(
				"updateUnread");

		String script;

		Script(String script)
		{
			this.script = script;
		}

		public String getScript()
		{
			return script;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The web view receives whatever getAbstractFrame returns now, which is null unless
		// setAbstractFrame ran before onCreate.
		webView = new CustomWebView(this, this.getAbstractFrame());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		FrameLayout frameLayout = new FrameLayout(context);

		CustomWebView webView = getWebView();

		// The view kept from onCreate is initialised and loaded again each time the layout is
		// rebuilt.
		webView.initView(webView, this);
		webView.load();

		webView.setId(App.generateViewId());
		frameLayout.addView(webView);

		progressBarICS = new ProgressBar(context, null, 0, android.R.style.Widget_ProgressBar_Small);
		progressBarICS.setIndeterminate(true);
		progressBarICS.setMax(maxProgress);

		FrameLayout.LayoutParams paramsProgressBarICS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		paramsProgressBarICS.gravity = Gravity.CENTER;
		frameLayout.addView(progressBarICS, paramsProgressBarICS);

		return frameLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		final MasterFragmentActivity activity = (MasterFragmentActivity) getActivity();
		// Turns on the activity's own indeterminate progress; in this class only
		// onFragmentInactive turns it off again.
		if (activity != null && activity.isFeatureIndeterminateProgressEnabled())
		{
			activity.setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	@Override
	public void onDestroyView()
	{
		if (webView != null)
		{
			// The view is detached but kept, so onCreateView can attach the same instance again;
			// onDestroy destroys it.
			webView.removeAllViews();
			ViewUtils.removeFromParent(webView);
		}

		ViewUtils.removeFromParent(progressBarICS);

		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}
		webViewFrame = null;

		super.onDestroy();
	}

	@Override
	public void setHasOptionsMenu(boolean hasMenu)
	{
		// Http frames never get an options menu, whatever is requested.
		if (getAbstractFrame() instanceof Http)
		{
			// has no options menu ever
			super.setHasOptionsMenu(false);
		}
		else
		{
			super.setHasOptionsMenu(hasMenu);
		}
	}

	@Override
	public AbstractFrame getAbstractFrame()
	{
		return webViewFrame;
	}

	@Override
	public void setAbstractFrame(AbstractFrame abstractFrame)
	{
		// A frame that is not Web is logged and ignored: webViewFrame keeps its previous value and
		// the superclass is not told.
		if (abstractFrame instanceof Web)
		{
			webViewFrame = (Web) abstractFrame;
			super.setAbstractFrame(webViewFrame);
		}
		else
		{
			CustomLog.e(TAG, "AbstractFrame not instance of Web");
		}
	}

	protected CustomWebView getWebView()
	{
		return webView;
	}

	public void modifyModificationDate()
	{
		CustomWebView webView = getWebView();

		if (webView != null)
		{
			webView.modifyModificationDate();
		}
	}

	public boolean canGoBack()
	{
		boolean canGoBack = false;

		WebView webView = getWebView();

		if (webView != null)
		{

			int sizeBackForwardList = 0;

			// Entries whose original URL is about:blank don't count, e.g. [about:blank, page1,
			// page2] counts 2, while [about:blank] alone counts 0 and blocks going back even when
			// the WebView says it can.
			WebBackForwardList backForwardList = webView.copyBackForwardList();
			sizeBackForwardList = backForwardList.getSize();

			for (int i = backForwardList.getSize() - 1; i >= 0; i--)
			{
				WebHistoryItem webItem = backForwardList.getItemAtIndex(i);
				String url = webItem.getOriginalUrl();

				if ("about:blank".equals(url))
				{
					sizeBackForwardList--;
				}
			}

			canGoBack =

			webView.canGoBack() && canReallyGoBack && sizeBackForwardList != 0;

			canReallyGoBack = true;
		}
		return canGoBack;
	}

	public void goBack()
	{
		CustomWebView webView = getWebView();

		if (webView != null)
		{
			webView.goBack();
		}
	}

	public void onPageFinished(int progress)
	{
		if (progressBarICS != null && progress == maxProgress)
		{
			// Posting to the bar runs the hide on the UI thread, whatever thread reports progress.
			progressBarICS.post(new Runnable()
			{
				@Override
				public void run()
				{
					progressBarICS.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void onHandleProtocol(ProtocolHandler.Protocol protocol, URL url, UrlQuerySanitizer urlQuerySanitizer, MasterFragment fragment)
	{
		// Without a "script" value the URL is ignored.
		String script = urlQuerySanitizer.getValue("script");

		if (script != null)
		{
			for (Script t : Script.values())
			{
				if (script.contains(t.getScript()))
				{
					switch (t)
					{
						case SET_OPTION_CODES:
							handleSetOptionCodes();
							break;
						case SET_VALUES:
							handleSetValues();
							break;
						case INIT_SCRIPT:
							initScript();
							break;
						case REQUEST_DELETE_NOTIFICATION:
						case REQUEST_UPDATE_UNREAD:
							// Both request types share one handler, which picks DELETE or GET from
							// t.
							handleXmlHttpRequest(urlQuerySanitizer, t, fragment);
						default:
							break;
					}
					// Leaves the loop after the first matching script, so one URL runs at most one
					// handler.
					break;
				}
			}

		}
	}

	public void test()
	{
		// Sends fixed sample values to the page's setValues function.
		String setValues = "javascript:setValues({'sabiduTitle':'test','sabiduLine1':'line1','sabiduLine2':'line2'})";

		if (getWebView() != null)
		{
			getWebView().loadUrl(setValues);
		}
	}

	private void handleSetValues()
	{
		if (webViewFrame != null)
		{
			CustomWebView webView = getWebView();
			AbstractFrame rootMetadata = webViewFrame.getRootMetadata();

			if (rootMetadata != null && webView != null)
			{
				// Assumes the root metadata is a Metadata; the cast throws otherwise.
				Metadata metadata = (Metadata) rootMetadata;
				String javaScript = metadata.toJsonCustomValues().toString();
				// The JSON text is passed in as the function argument, e.g.
				// javascript:setValues({"k":"v"}).
				javaScript = "javascript:setValues(" + javaScript + ")";

				webView.loadUrl(javaScript);
			}
		}
	}

	protected void initScript()
	{
		if (webViewFrame != null)
		{
			final AbstractFrame metadata = webViewFrame.getRootMetadata();
			final CustomWebView webView = getWebView();

			if (webView != null)
			{
				// The ticket arrives later through the listener; the page is initialised only
				// then, using the web view captured now.
				WebUtil.getAlfTicketAsync(context, new Listener<String>()
				{
					@Override
					public void onCallback(String alfTicket)
					{
						try
						{
							// Keys sent: alf_ticket and environment always, metadata only for a
							// Metadata root, deviceInfo only when Gcm returns one.
							JSONObject data = new JSONObject();
							String alfTicketFragment = "alf_ticket";
							String environmentFragment = "environment";
							String metadataFragment = "metadata";
							String deviceInfoFragment = "deviceInfo";

							data.put(alfTicketFragment, alfTicket);
							data.put(environmentFragment, WebUtil.PROTOCOL + WebUtil.HOST);

							if (metadata instanceof Metadata)
							{
								Metadata objMetaData = (Metadata) metadata;
								JSONObject json = objMetaData.toJson();
								data.put(metadataFragment, json);
							}

							JSONObject jsonDeviceInfo = Gcm.getRegisterForPushJSON(context);
							if (jsonDeviceInfo != null)
							{
								data.put(deviceInfoFragment, jsonDeviceInfo);
							}

							String setValues = "javascript:initScript(" + data.toString() + ")";

							webView.loadUrl(setValues);
						}
						catch (JSONException jsone)
						{
							CustomLog.e(TAG, jsone);
						}
						catch (Exception e)
						{
							CustomLog.e(TAG, e);
						}
					}
				});
			}
		}
	}

	private void handleXmlHttpRequest(UrlQuerySanitizer urlQuerySanitizer, Script t, MasterFragment fragment)
	{
		if (webViewFrame != null)
		{
			try
			{
				final AbstractFrame rootMetadata = webViewFrame.getRootMetadata();

				if (rootMetadata != null)
				{
					Metadata metadata = (Metadata) rootMetadata;

					String actualSam = metadata.getMetadataValue(Metadata.Item.NODE_ID);
					// Hashtable rejects null values, so a URL without targetId throws at the put
					// below; the exception is logged and nothing is sent.
					String targetId = urlQuerySanitizer.getValue("targetId");
					String urlString;
					WebUtil.RequestMethod method;
					final Map<String, String> properties = new Hashtable<String, String>();
					properties.put("targetId", targetId);

					String hostfragment = "repository/service";
					// Base is PROTOCOL + HOST + "/repository/service/"; a delete for targetId "a
					// b" then ends in "zalvovo/sam/notification?sam=<node id>&id=a+b".
					final String urlFragment = WebUtil.getValue(WebUtil.Item.PROTOCOL) + WebUtil.getValue(WebUtil.Item.HOST) + "/" + hostfragment + "/";

					switch (t)
					{
						case REQUEST_DELETE_NOTIFICATION:
							method = WebUtil.RequestMethod.DELETE;
							urlString = urlFragment + "zalvovo/sam/notification?sam=" + actualSam + "&id=" + URLEncoder.encode(targetId, "UTF-8");
							break;

						case REQUEST_UPDATE_UNREAD:
							method = WebUtil.RequestMethod.GET;
							urlString = urlFragment + "zalvovo/sam/markread?sam=" + actualSam + "&id=" + URLEncoder.encode(targetId, "UTF-8");
							break;

						default:
							return;
					}

					// The badge and the stored metadata are updated before the request goes out,
					// so the screen reflects the change whether or not the server is reached.
					metadata.removeBadge(targetId);
					if (fragment != null)
					{
						fragment.refreshBadge();
					}
					
					StaticMetadataDB.update(context, metadata);
					StaticMetadataDB.cleanUpdatedStatusForItem(context, metadata);
					
					final URL url = new URL(urlString);
					// A final copy of the method lets the listener rebuild the same request for
					// the retry queue.
					final WebUtil.RequestMethod finalMethod = method;
					new WebUtil.CallWebService(context, url, WebUtil.WebService.callWebService).setListener(new WebUtil.CallWebServiceInterface()
					{
						@Override
						public void onResponse(Result result)
						{
							if (result == null)
							{
								result = new Result(Boolean.TRUE);
								// not sent (offline or failed): sent again once the connection is back
								NetworkStateReceiver.addRequest(new WebUtil.CallWebService(context, url, WebUtil.WebService.callWebService).setListener(this).setRequestMethod(finalMethod).setProperties(properties));
							}

							// a request the server refused stays false: the page is not told it succeeded
							WebViewFragment.this.onResponse(result);
						}
					}).setRequestMethod(method).setProperties(properties).appendAlfTicket(true).execute();
					
					// Stored notification ids and messages are cleared right after execute
					// returns, not from the response.
					GcmIntentService.clearAllNotificationIdAndMessage(context);
				}
			}
			catch (MalformedURLException e)
			{
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			}
			catch (Exception e)
			{
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			}
		}
	}

	@Override
	public void onResponse(Result result)
	{
		// Only a Boolean true result whose properties hold both "url" and "targetId" reaches the
		// page.
		if (result != null && result.result instanceof Boolean)
		{
			boolean valid = (Boolean) result.result;

			if (valid && result.properties != null)
			{
				WebView webView = getWebView();
				if (webView != null)
				{
					if (result.properties.containsKey("url") && result.properties.containsKey("targetId"))
					{
						String script = null;
						// markread is tested first; e.g. a markread URL with targetId abc loads
						// javascript:updateUnread("abc").
						if (result.properties.get("url").contains("markread"))
						{
							script = "javascript:updateUnread(" + toJavaScriptString(result.properties.get("targetId")) + ")";
						}
						else if (result.properties.get("url").contains("notification"))
						{
							script = "javascript:deleteNotification(" + toJavaScriptString(result.properties.get("targetId")) + ")";
						}
						webView.loadUrl(script);
					}
				}
			}
		}
	}

	private static String toJavaScriptString(String value)
	{
		return JSONObject.quote(value).replace("%", "\\u0025");
	}

	@Override
	public void refresh()
	{
		CustomWebView webView = getWebView();

		if (webView != null)
		{
			// Reloads through CustomWebView.load, the same call onCreateView makes.
			webView.load();
		}
	}

	private void handleSetOptionCodes()
	{
		try
		{
			JSONObject jsonObjectStart = new JSONObject();
			JSONArray jsonArraySams = new JSONArray();

			ViewPagerFragment viewPagerFragmentParent = getViewPagerFragmentParent();

			if (viewPagerFragmentParent != null)
			{
				final PagerAdapterInterface pagerAdapter = viewPagerFragmentParent.getViewPagerAdapter();

				if (pagerAdapter != null)
				{
					// The pager's current position picks the app configuration child; a position
					// past the end of the list sends nothing.
					int pos = pagerAdapter.getCurrentPosition();
					ArrayList<AbstractFrame> children = App.getAppConfiguration().getChildren();

					if (children.size() > pos)
					{
						final AbstractFrame abstractFrame = children.get(pos);

						if (abstractFrame instanceof Folder)
						{
							Folder folder = (Folder) abstractFrame;

							// Only the folder's first path is read.
							String path = folder.paths.get(0);
							ArrayList<Metadata> sams = ContentProvider.getMetadataList(context, path);

							if (!CollectionUtils.isEmpty(sams))
							{
								if (getWebView() != null)
								{
									for (Metadata sam : sams)
									{
										// Each sam with a metadataMap becomes one object of its
										// string values, and sams without one are skipped; e.g.
										// maps {a:1} and null give {"sams":[{"a":"1"}]}.
										if (sam.metadataMap != null)
										{
											JSONObject jsonObjectSam = new JSONObject();
											for (String key : sam.metadataMap.keySet())
											{
												String value = sam.metadataMap.get(key);
												jsonObjectSam.put(key, value);
											}
											jsonArraySams.put(jsonObjectSam);
										}
									}

									jsonObjectStart.put("sams", jsonArraySams);

									getWebView().loadUrl("javascript:setOptionCodes(" + jsonObjectStart.toString() + ")");
								}
							}
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onFragmentActive()
	{
		super.onFragmentActive();

		final MasterFragmentActivity activity = (MasterFragmentActivity) getActivity();
		if (activity != null && activity.isFeatureIndeterminateProgressEnabled())
		{
			activity.setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	@Override
	public void onFragmentInactive()
	{
		super.onFragmentInactive();
		final MasterFragmentActivity activity = (MasterFragmentActivity) getActivity();
		if (activity != null && activity.isFeatureIndeterminateProgressEnabled())
		{
			// Hides the activity progress indicator that onActivityCreated and onFragmentActive
			// turned on.
			activity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public void setLayerType(int layerType)
	{
		// Whatever type is requested, the superclass always gets LAYER_TYPE_NONE.
		super.setLayerType(View.LAYER_TYPE_NONE);
	}
}
