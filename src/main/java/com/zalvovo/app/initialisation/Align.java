/*
 * Maps an alignment string to a constant, matching case-sensitively; unknown or null strings give
 * MIDDLE.
 */
package com.zalvovo.app.initialisation;

public enum Align {

	TOP("top"), MIDDLE("middle"), Bottom("bottom");
	
	String name;
	
	private Align(String alignString){
		name = alignString;
	}

	public static Align getAlignment(String alignString) {
		for(Align v: Align.values()) {
			if(v.name.equals(alignString)) {
				return v;
			}
		}
		return MIDDLE;
	}
}
