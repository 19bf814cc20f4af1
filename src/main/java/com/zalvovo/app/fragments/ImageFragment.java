/*
 * Shows the app icon in a TouchImageView that fills the layout. A random background colour is
 * picked each time the view is built. onDestroy recycles the decoded bitmap, and refresh does
 * nothing.
 */
package com.zalvovo.app.fragments;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.views.TouchImageView;

import java.util.Random;

public class ImageFragment extends MasterFragment {

	private TouchImageView touchImageView;
	public String imageFileDir;
	public static final String IMAGE = "image";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LinearLayout layoutFrame = new LinearLayout(getActivity());

		touchImageView = new TouchImageView(getActivity());

		touchImageView.setBackgroundColor(getRandomColor());
		// The app icon is shown over a random background colour, decoded into a bitmap of its own
		// since onDestroy recycles it (the resource's drawable shares the cached one).
		touchImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));

		layoutFrame.addView(touchImageView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));

		return layoutFrame;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private int getRandomColor() {
		// creating random colors
		Random rnd = new Random();
		return Color.rgb(rnd.nextInt(), rnd.nextInt(), rnd.nextInt());
	}

	@Override
	public void onDestroy() {
		// Only a BitmapDrawable's bitmap is recycled, and before super.onDestroy. The view must
		// not be drawn with it afterwards.
		if (touchImageView != null
				&& touchImageView.getDrawable() instanceof BitmapDrawable) {
			((BitmapDrawable) touchImageView.getDrawable()).getBitmap()
					.recycle();
		}
		super.onDestroy();
	}

	@Override
	public void refresh() {
	}
}
