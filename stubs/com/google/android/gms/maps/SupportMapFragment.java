// Stand-in for Google Play services' SupportMapFragment: a support Fragment whose view is a plain map surface
// belonging to a GoogleMap stand-in, which renders nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(inflater.getContext());
		return map.view;
	}

	/** The map of the fragment's view; null until the view is created. */
	public GoogleMap getMap() {
		return map;
	}
}
