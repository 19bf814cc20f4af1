/*
 * Decides what happens when a page in the app's WebView navigates, and reacts to errors,
 * certificate problems, authentication and key presses. A URL first goes to ProtocolHandler; if
 * that does not take it and the device is online, links marked external: open in another app and
 * plain HTTP or HTTPS links from HTML frames open as new Http frames through OnItemClick, with
 * anything else left to the WebView. SSL errors raise a dialog through the fragment, and
 * onResponse reloads a URL returned by a web service call.
 */
package com.zalvovo.app.utils.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.net.http.SslError;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalvovo.app.OnItemClick;
import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.persistance.model.elements.Html;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.sync.Result;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.net.URL;

public class CustomWebViewClient extends WebViewClient implements WebUtil.CallWebServiceInterface {

	/**
	 * Implemented by fragments that want protocol URLs handed to them; a fragment implementing it
	 * is picked up by the one-argument constructor.
	 */
	public static interface WebViewClientListener{
		public void onHandleProtocol(ProtocolHandler.Protocol protocol, URL url, UrlQuerySanitizer senitizer, MasterFragment fragment);
	}

	private static  final String TAG =  CustomWebViewClient.class.getSimpleName();

	private WebViewClientListener listener;

	/**
	 * URL last opened as a new Http frame, compared with the view's original URL to skip opening
	 * it again.
	 */
	private String originalUrl;

	public MasterFragment fragment;

	/**
	 * An explicit listener replaces the one taken from the fragment.
	 */
	public CustomWebViewClient(MasterFragment fragment, WebViewClientListener listener){
		this(fragment);
		this.listener = listener;
	}

	public CustomWebViewClient(MasterFragment fragment){
		this.fragment = fragment;

		if (fragment instanceof WebViewClientListener) {
			listener = (WebViewClientListener) fragment;
		}
	}


	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		boolean handled = false;
		
		// The protocol handler runs before the connectivity check, so its links work offline.
		boolean webViewLeftPage = ProtocolHandler.getInstance().handleProtocol(url, view, fragment, listener);
		
		//url handled by protocolHandler
		if (webViewLeftPage) {
			CustomLog.i(TAG, "URL handled by ProtocolHandler: " + url);
			handled = true;
		} else if(WebUtil.checkInternetConnectivity(fragment.activity)) {

			// External and HTTP links are handled only while online; offline they fall through and
			// the WebView loads them itself.
			if (handleExternalHttpLink(url, fragment)) {
				handled = true;
			} else if ((URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url))
					&& fragment.getAbstractFrame() instanceof Html) {

				//set check if original url is the same as previous and if so don't open the link
				if (!view.getOriginalUrl().equals(originalUrl)) {
					// The clicked URL is stored, so later checks compare the view's original URL
					// with it.
					originalUrl = url;
					OnItemClick.getInstance().onItemClicked(new Http(url), fragment, null);
				}
				// Returning true even when nothing was opened stops the WebView from navigating
				// away from the HTML frame.
				handled = true;
			}
		}

		return handled;
	}


	/**
	 * Posts the load through a Handler bound to the calling thread's looper, so the caller needs
	 * one; null arguments are ignored.
	 */
	private void load(final WebView view, final String url){
		if (view == null || url == null) {
			return;
		}

		final Handler handler = new Handler();

		handler.post(new Runnable() {
			@Override
			public void run() {
				view.loadUrl(url);
			}

		});
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		if (!"about:blank".equals(url)) {
			super.doUpdateVisitedHistory(view, url, isReload);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		CustomLog.e(TAG, "Failing url: " + failingUrl + "\nDescription: " + description, Thread.currentThread().getStackTrace());
	}


	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
		//an invalid certificate is only accepted after the user agreed
		if (fragment != null) {
			fragment.showDialog(new DialogFragment.Builder(DialogFragment.Type.ALERT).setTitle(R.string.lbl_info).setMessage(R.string.msg_agreeSslCertificate).setListener(new DialogFragment.DialogListenerImpl() {

				@Override
				public void onCancelOrDismiss() {
					handler.cancel();
				}

				@Override
				public void onAccept() {
					handler.proceed();
				}
			}));

		}else {
			// With no fragment the error is only logged and the handler is neither cancelled nor
			// allowed to proceed.
			CustomLog.e(TAG, error.toString(), Thread.currentThread().getStackTrace());
		}
	}


	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		// the user's credentials go to the app's own server only
		if (!Uri.parse(WebUtil.getScriptPrefix()).getHost().equals(host)) {
			handler.cancel();
			return;
		}
		// Username and password come from the stored account, sent only after the host check
		// above.
		handler.proceed(AccountUtil.getCredential(AccountUtil.Credential.USERNAME), 
				AccountUtil.getCredential(AccountUtil.Credential.PASSWORD));
	}


	@Override
	public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
		// Null lets the WebView fetch every resource itself.
		WebResourceResponse response = null;
		return response;
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebViewClient#onUnhandledKeyEvent(android.webkit.WebView, android.view.KeyEvent)
	 */
	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:

			// Back steps through the page history when there is any; otherwise the key is ignored
			// here.
			if (view.canGoBack()) {
				view.goBack();
			}
			break;
		}
	}
	
	@Override
	public void onResponse(Result response) {
		// Only a Status result triggers a load, of its url in the WebView carried by the response.
		if (response != null && response.result instanceof Status) {
			load(response.webView, ((Status)response.result).url);
		}
	}
	
	/**
	 * Opens external link, navigates to the same clicked link 
	 * in different activity/context/window if link contains external: pattern.
	 * @param url
	 * @param fragment
	 * @return true if link was handled, false otherwise
	 */
	public static boolean handleExternalHttpLink(String url, MasterFragment fragment){

		boolean handled = false;

		// Returns false without an activity, so the caller can try other handling.
		if (fragment == null || fragment.activity == null) {
			return handled;
		}

		if (url.contains("external://") && url.contains("http//")) {
			url = url.replaceFirst("http//", "http://");
		}

		if (url.contains("external:")) {
			try {

				String externalUrl = url.replaceFirst(url.contains("external://") ? "external://" : "external:", "");
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(externalUrl));
				fragment.activity.startActivity(intent);
				handled = true;
			} catch (ActivityNotFoundException anf) {
				// When no app can open the link, a long toast shows the error and false is
				// returned.
				fragment.makeToast(anf.getMessage(), Toast.LENGTH_LONG);
			}
		}

		return handled;
	}

}
