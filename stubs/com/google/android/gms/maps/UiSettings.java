// Stand-in for Google Play services' UiSettings: holds the map's UI switches (the stand-in map shows no UI).
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean allGesturesEnabled = true;
	private boolean mapToolbarEnabled = true;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}
}
