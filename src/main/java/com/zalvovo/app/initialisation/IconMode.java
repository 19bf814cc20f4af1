package com.zalvovo.app.initialisation;

/**
 * How a row icon is fitted into its place, by the names of the ImageView scale types the lists use.
 */
public enum IconMode {

	CENTER_INSIDE("centerInside"), CENTER_CROP("centerCrop");

	String name;

	private IconMode(String iconModeString){
		name = iconModeString;
	}

	/**
	 * Matching is case-sensitive. Unknown names and null fall back to CENTER_INSIDE.
	 */
	public static IconMode getIconMode(String iconModeString) {
		for(IconMode v: IconMode.values()) {
			if(v.name.equals(iconModeString)) {
				return v;
			}
		}
		return CENTER_INSIDE;
	}
}
