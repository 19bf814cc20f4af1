/*
 * Builds a file description from a JSON object by walking its keys and copying the known ones into
 * public fields; unknown keys are ignored. Dates are parsed with DateUtils, the links array is
 * collected as strings, and size is read as an integer. A JSONException stops the walk and logs
 * the message, leaving fields not yet reached at their defaults.
 */
package com.zalvovo.app.persistance.model;

import com.zalvovo.app.utils.DateUtils;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XmlFile {
	
	private static final String TAG = XmlFile.class.getSimpleName();
	
	public String id;
	public String path;
	public String title;
	public Date created;
	public Date modified;
	/**
	 * Filled from the JSON key mimetype.
	 */
	public String mimtype;
	/**
	 * Stays 0 when the JSON has no size key.
	 */
	public int size;
	/**
	 * Stays null unless the JSON has a links key.
	 */
	public ArrayList<String> links;
	public String name;
	
	public XmlFile(JSONObject jObject) {
		try {
			Iterator<?> iter = jObject.keys();
            
			String key;
            // A JSONObject gives its keys in no fixed order, so each key is handled on its own,
            // without relying on the others.
            while (iter.hasNext()) {
                key = (String) iter.next();
                if ("id".equals(key) ) {
                	// Values are cast to String, so these keys must hold JSON strings.
                	this.id = (String) jObject.get(key); 
                }
                else if ("path".equals(key) ) {
                	this.path = (String) jObject.get(key); 
                }
                else if ("name".equals(key) ) {
                	this.name = (String) jObject.get(key); 
                }
                else if ("links".equals(key)) {
                	// Created on first use, so an empty links array still yields an empty list
                	// rather than null.
                	if (links == null) {
                		links = new ArrayList<String>();
                	}
                	
                	JSONArray names = jObject.getJSONArray(key);
                	int itemCount = names.length();
                	
                	for (int i=0; i < itemCount; i++) {
                		// Each array entry must be a string for the cast to succeed.
                		links.add((String)names.get(i));
                	}
                }
                else if ("title".equals(key) ) {
                	this.title = (String) jObject.get(key);
                }
                else if ("created".equals(key) ) {
                	String dateStr = (String) jObject.get(key); 
                	this.created = DateUtils.parse(dateStr);
                }
                else if ("modified".equals(key) ) {
                	String dateStr = (String) jObject.get(key);
                	this.modified = DateUtils.parse(dateStr); 
                }
                else if ("mimetype".equals(key) ) {
                	this.mimtype = (String) jObject.get(key); 
                }
                else if ("size".equals(key) ) {
                	// The value must be a whole JSON number that fits in an int, since the Integer
                	// cast accepts nothing else.
                	this.size = (Integer) jObject.get(key); 
                }
            }
		} catch (JSONException e) {
			CustomLog.e(TAG, e.getMessage());
		}
	}
}
