/*
 * Maps the layout names used in XML to fragment classes. For each constant it stores the name of
 * the class that Reflection.getExtendedClass returns for the application instance and the declared
 * fragment. getLayout resolves a name either by its short name or by that stored class name.
 */
package com.zalvovo.app.initialisation;

import com.zalvovo.app.App;
import com.zalvovo.app.fragments.CameraFragment;
import com.zalvovo.app.fragments.DrawingFragment;
import com.zalvovo.app.fragments.EmptyFragment;
import com.zalvovo.app.fragments.GridFragment;
import com.zalvovo.app.fragments.ListFragment;
import com.zalvovo.app.fragments.ListSearchFragment;
import com.zalvovo.app.fragments.MapFragment;
import com.zalvovo.app.fragments.MapListViewPagerFragment;
import com.zalvovo.app.fragments.SyncFragment;
import com.zalvovo.app.fragments.VideoFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.fragments.WebViewFragment;
import com.zalvovo.app.fragments.ZXINGFragment;
import com.zalvovo.app.utils.Reflection;

public enum Layout {
	LAYOUT_EMPTY("empty", EmptyFragment.class),
	LAYOUT_TABS("tabs", ViewPagerFragment.class),
	LAYOUT_LIST("list", ListFragment.class),
	LAYOUT_GRID("grid", GridFragment.class),
	LAYOUT_DRAW("draw", DrawingFragment.class),
	LAYOUT_HTML("html", WebViewFragment.class),
	LAYOUT_HTTP("http", WebViewFragment.class),
	LAYOUT_SYNC("sync", SyncFragment.class),
	LAYOUT_CAMERA("camera", CameraFragment.class),
	LAYOUT_BARCODE_ZXING("barcode", ZXINGFragment.class),
	LAYOUT_MAP("map", MapFragment.class),
	LAYOUT_LIST_SEARCH("listSearch", ListSearchFragment.class),
	LAYOUT_MAPLIST("mapList", MapListViewPagerFragment.class),
	LAYOUT_VIDEO("video", VideoFragment.class)
	;

	public static Layout getLayout(String name) {
		for (Layout l : Layout.values()) {
			// Constants are tried in declaration order, so looking up WebViewFragment's class name
			// returns LAYOUT_HTML and never LAYOUT_HTTP. The name must be non-null, or equals
			// throws.
			if (name.equals(l.name) || name.equals(l.backingFragment)) {
				return l;
			}
		}
		// Unknown names fall back to the list layout.
		return LAYOUT_LIST;
	}

	private String name;
	// full class name of the fragment (or its extended class)
	private String backingFragment;

	Layout(String name, Class<?> cls) {
		this.name = name;
		backingFragment = Reflection.getExtendedClass(App.getInstance(), cls).getName();
	}

	public String getName() {
		// Returns the stored fragment class name, not the short XML name.
		return backingFragment;
	}
}
