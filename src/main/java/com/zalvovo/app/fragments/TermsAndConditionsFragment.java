/*
 * Shows a terms-and-conditions page. onCreateView builds a RelativeLayout with an accept button
 * pinned to the bottom and a WebView, and onResume sizes the WebView to fill the space above the
 * button and loads HTML taken from a string resource. The HTML is built on the first resume and
 * kept in a field for later ones. Links tapped in the page are opened through an ACTION_VIEW
 * intent instead of inside the WebView.
 */
package com.zalvovo.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.filelog.FileLogger;

import java.io.File;

public class TermsAndConditionsFragment extends MasterFragment
{
	private RelativeLayout frame;
	private Button accept;
	private WebView webView;
	private String content;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		frame = new RelativeLayout(activity);
		frame.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		accept = new Button(activity);
		// A fixed id lets onResume place the WebView with an ABOVE rule relative to the button.
		accept.setId(android.R.id.button1);
		accept.setLayoutParams(params);
		accept.setText(App.getStringResource(R.string.lbl_accept));
		accept.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping accept creates a directory at the path SystemInfo returns for the terms;
				// any failure is logged, and the button does nothing else.
				try
				{
					File file = new File(SystemInfo.getTermsAndConditionsUrl());
					file.mkdir();	
				}
				catch (Exception e)
				{
					FileLogger.error(e, Thread.currentThread().getStackTrace());
				}
			}  
	    });   
		frame.addView(accept);
		
		webView = new WebView(activity);
		frame.addView(webView);
		
		return frame;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onResume()
	{
		try
		{
			super.onResume();
			
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Status and action bar heights are fixed estimates of 25 and 45 dp, converted to
			// pixels with the screen density.
			int statusBarHeight = (int) (25 * metrics.density);
			int barHeight = (int) (45 * metrics.density);
			int disHeight = App.getDisplayMetrics().heightPixels;
			// measure(0, 0) uses UNSPECIFIED specs, so the button reports its natural height even
			// before it has been laid out.
			accept.measure(0, 0);
			int acceptHeight = accept.getMeasuredHeight();
			
			RelativeLayout.LayoutParams lpb = (RelativeLayout.LayoutParams) accept.getLayoutParams();
			lpb.topMargin = (int) (10 * metrics.density);
			// Height left for the page, e.g. density 2.0, display 1920 px, button 96 px and no
			// padding: 1920 - 50 - 90 - 96 - 2 * 20 = 1644 px.
			int hheight = disHeight - statusBarHeight - barHeight - acceptHeight - lpb.topMargin * 2 - frame.getPaddingTop() - frame.getPaddingBottom();
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, hheight);
			params.addRule(RelativeLayout.ABOVE, accept.getId());
			webView.setLayoutParams(params);
			
			webView.setVerticalScrollBarEnabled(true);
			webView.setScrollbarFadingEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setBackgroundColor(Color.TRANSPARENT);
			// The client gets the application context, which is why it adds FLAG_ACTIVITY_NEW_TASK
			// when starting activities.
			webView.setWebViewClient(new MyWebViewClient(activity.getApplicationContext()));
			
			if(content == null)
			{
				content = prepareContent();
			}
			webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		}
		catch (Exception e)
		{
			FileLogger.error(e, Thread.currentThread().getStackTrace());
		}
	}
	
	private String prepareContent()
	{
		String content = App.getStringResource(R.string.lbl_termsAndConditions_header);
		
		return content;
	}

	@Override
	public void refresh()
	{
		if(webView != null)
		{
			// Reloads whatever the WebView last loaded; before onCreateView the field is null and
			// nothing happens.
			webView.reload();
		}
	}
	
	private class MyWebViewClient extends WebViewClient
	{
		private Context context;

		public MyWebViewClient(Context context)
		{
			this.context = context;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (!url.contains("http"))
			{
				url = "http://" + url;
			}
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			// Returning true stops the WebView from loading the link itself.
			return true;
		}
	}
}
