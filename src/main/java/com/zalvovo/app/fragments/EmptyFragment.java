/*
 * Shows the message string as italic text, centred horizontally near the top of a plain layout.
 * message must be set before the view is created, and refresh has nothing to reload.
 */
package com.zalvovo.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalvovo.app.App;
import com.zalvovo.app.views.ItalicTextView;

public class EmptyFragment extends MasterFragment {

	public String message = "No content";

	@Override
	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(layoutInflater, container, savedInstanceState);
		RelativeLayout layoutFrame = new RelativeLayout(context);
		// Copies the container's layout params, so container must not be null here.
		layoutFrame.setLayoutParams(container.getLayoutParams());

		RelativeLayout.LayoutParams paramsTextView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsTextView.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The 50 is passed through App.densitised before it is used as the top margin.
		paramsTextView.topMargin = App.densitised(50);

		ItalicTextView textView = new ItalicTextView(context);
		textView.setText(message);

		layoutFrame.addView(textView, paramsTextView);

		return layoutFrame;
	}

	@Override
	public void refresh() {
	}
}
