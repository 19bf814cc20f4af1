package com.zalvovo.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalvovo.app.App;

public class ListSearchFragment extends ListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list layout built by super is not returned. This frame with a generated id hosts a
		// child ListFragment instead.
		super.onCreateView(inflater, container, savedInstanceState);
		// create framelayout
		FrameLayout frame = new FrameLayout(context);
		// The child transaction targets the frame by this id.
		frame.setId(App.generateViewId());

		// add list fragment
		ListFragment listFragment = new ListFragment();
		getChildFragmentManager().beginTransaction()
				.add(frame.getId(), listFragment, listFragment.getFragmentTag())
				.commit();
		// The frame sits in an outer view, because onActivityCreated gives the returned view a
		// new id before the child is added.
		FrameLayout root = new FrameLayout(context);
		root.addView(frame);
		return root;
	}
}
