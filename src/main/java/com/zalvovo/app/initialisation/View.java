/*
 * Maps the three view kinds to their configuration strings and parses a string back into a kind.
 */
package com.zalvovo.app.initialisation;

public enum View {
	TABS("tabs"), GRID("grid"), LIST("list");

	private final String value;

	View(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * The match is exact and case-sensitive: "grid" gives GRID, while "Grid" or null throws
	 * IllegalArgumentException carrying that value.
	 */
	public static View fromValue(String column) {
		for (View view : values()) {
			if (view.value.equals(column)) {
				return view;
			}
		}
		throw new IllegalArgumentException(column);
	}
}
