/*
 * Shows the terms and conditions in a web view with an Accept button pinned to the bottom of the
 * screen. The layout is built in code: a full-screen RelativeLayout holds the button and, above
 * it, a white frame into which a WebViewFragment is added to display HTML made from two string
 * resources plus a CSS header. Accept stores a true flag in shared preferences and closes the
 * screen; Back closes it without storing anything.
 */
package com.zalvovo.app.activities;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalvovo.app.App;
import com.zalvovo.app.fragments.WebViewFragment;
import com.zalvovo.app.persistance.model.elements.Html;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.filelog.FileLogger;
import com.zalvovo.app.utils.web.WebUtil;

public class TermsAndConditions extends MasterFragmentActivity 
{

    /**
     * Hides the inherited instance TAG inside this class; both hold the simple class name, which
     * is also the key saveStatusFlag writes under.
     */
    private static final String TAG = TermsAndConditions.class.getSimpleName();
	private Button accept;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		RelativeLayout termsAndCondtiosLayout = new RelativeLayout(getApplicationContext()); // The layout is created programmatically
		termsAndCondtiosLayout.setId(R.id.mainContainer);
		
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		termsAndCondtiosLayout.setLayoutParams(p);

		// Setting the button 
		accept = new Button(getApplicationContext());
		accept.setId(App.generateViewId());
		accept.setText(R.string.lbl_accept);		
		accept.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				try
				{
					// The flag is written before finishing; if either step throws, the error is
					// logged and the screen stays open.
					saveStatusFlag(true);
					startMainApp();
				}
				catch (Exception e)
				{
					FileLogger.error(e, Thread.currentThread().getStackTrace());
					CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
				}
			} 
		});	
		
		RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		termsAndCondtiosLayout.addView(accept, paramsButton);
		
		RelativeLayout.LayoutParams paramsContainer = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsContainer.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		paramsContainer.addRule(RelativeLayout.ABOVE, accept.getId());
		FrameLayout fragmentContainer = new FrameLayout(getApplicationContext());
		fragmentContainer.setId(App.generateViewId());
		fragmentContainer.setBackgroundColor(Color.WHITE);
		termsAndCondtiosLayout.addView(fragmentContainer, paramsContainer);
		
		Html html = new Html(prepareContent());
		WebViewFragment webviewFragment = new WebViewFragment();
		webviewFragment.setAbstractFrame(html);
		FragmentManager fm = getSupportFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
	    // The transaction targets the container's generated id and runs after commit, by which
	    // point setContentView has attached the layout.
	    ft.add(fragmentContainer.getId(), webviewFragment, "webViewFragment");
	    ft.commit();
		
		setContentView(termsAndCondtiosLayout);
	}

	private void startMainApp()
	{
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
	    // Overrides the base no-op, which onKeyDown calls when the current fragment does not
	    // handle Back, so Back closes the screen without accepting.
	    finish();
	}
	
    private String prepareContent()
    {
		String html = App.getStringResource(R.string.lbl_termsAndConditions_title) + "<br/><br/>" + App.getStringResource(R.string.lbl_termsAndConditions_content);
		// Paragraphs holding only a single space become line breaks.
		html = html.replace("> </p>", "><br/></p>");
		html = WebUtil.getCssHeader(this) + html;
		return html;
    }

	public static String getStaticTag() 
	{
		return TAG;
	}

	@Override
	public void returnToHomeScreen() {
	}

	@Override
	public View getContainerView() {
		// Returns the root layout, whose top margin the base class adjusts when the action bar
		// changes transparency.
		return findViewById(R.id.mainContainer);
	}
}
