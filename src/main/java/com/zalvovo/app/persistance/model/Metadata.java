/*
 * Holds the metadata of one content node received as JSON. setMetadataValues copies every JSON key
 * into the string map metadataMap and also fills typed fields (nodeId, filename, dates, links)
 * from the keys that Item names. Most getters read values back from metadataMap and re-parse JSON
 * arrays or objects stored there as text, such as subtitles, the icon link and badge ids. toJson
 * turns the public fields plus the unwrapped map into one JSON object, while toJsonCustomValues
 * sends only a selected set of map keys. Equality and hashing rest on filename and the map's path
 * entry.
 */
package com.zalvovo.app.persistance.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.utils.DateUtils;
import com.zalvovo.app.utils.FileExtensionFilter;
import com.zalvovo.app.utils.JSONUtils;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Metadata extends AbstractFrame {

	/**
	 * Class colums values <br>
	 */
	public enum Item {
		/**
		 * Each constant carries the key under which its value is stored in metadataMap and in
		 * server JSON, and getName returns that key.
		 */
		NODE_ID ("id"),
		TITLE ("sbd:title"),
		SUBTITLE ("sbd:subtitle"),
		ICON_PATH("iconPath"),
		NAME ("cm:name"),
		FILE_PATH ("path"),
		PRIORITY ("sbd:priority"),
		MODIFIED ("cm:modified"),
		CREATED ("cm:created"),
		LINKS ("links"),
		BADGE_IDS ("sbd:unread"),
		MESSAGES("sbd:notifications");


    Item(String name) {
			this.name = name;
		}
		
		private String name;
		
		public String getName() {
			return name;
		}
	}

	/**
	 * A single link entry of the metadata
	 */
	public class Link {

		/**
		 * When a JSON link element omits a key, these defaults keep the strings non-null and set
		 * modified to the time the link was created; type stays null unless the element has a
		 * type.
		 */
		public String id = "";
		public WebUtil.DataType type = null;
		public String reference = "";
		public java.util.Date modified = new java.util.Date();
		public String link = "";
		public String name = "";
	}

	protected static final String TAG = Metadata.class.getSimpleName();
	
	/*
	 * Hauptmetadaten
	 */
	public String samIcon;
	
	/**
	 * Filled by setMetadataValues, which appends and never clears, so loading JSON twice doubles
	 * the entries.
	 */
	public ArrayList<Link> links = new ArrayList<Link>();
	
	/*
	 * zusaetzliche Metadaten
	 */
	public String filename = "";
	/**
	 * Both dates default to construction time and are replaced when cm:created or cm:modified is
	 * present in the loaded JSON.
	 */
	public Date modified = new Date();
	public Date created = new Date();
	/**
	 * Raw key-to-string store behind most getters; JSON arrays and objects are kept here
	 * serialized. The default Hashtable rejects null values, so storing a null value throws
	 * NullPointerException.
	 */
	public Map<String, String> metadataMap = new Hashtable<String, String>();
	public String nodeId;
	
	public Metadata() {
		super(null);
	}

	/**
	 * Writes the id and the formatted creation and modification times into the map, so a new node
	 * already carries the keys that setMetadataValues would read. A null nodeId fails in the
	 * Hashtable.
	 */
	public Metadata(String nodeId) {
		this();
		
		setMetadataValue(Item.NODE_ID, nodeId);
		this.nodeId = nodeId;

		setMetadataValue(Item.CREATED, DateUtils.format(created));
		setMetadataValue(Item.MODIFIED, DateUtils.format(modified));
	}

	public Metadata(JSONObject jsonData) {
		this();
		setMetadataValues(jsonData);
	}

	/**
	 * Copies only the fields declared by the runtime class itself, not inherited ones, reading and
	 * writing each by name through the Reflection helper.
	 */
	public Metadata(Metadata metadata) {
		this();
		for (Field field : this.getClass().getDeclaredFields()) {
			Reflection.setValueToField(getClass(), this, field.getName(),
					Reflection.getValueFromField(getClass(), metadata, field.getName()));
		}
	}

	/**
	 * Returns true only for exactly "true"; "false", any other text and null all give false, so
	 * metadataMapToJson turns only "true" into a JSON Boolean.
	 */
	public static boolean isBoolean(String string) {
		boolean res = false;
		if (string != null) {
			if ("true".equals(string)) {
				res = true;
			}
			else if ("false".equals(string)) {
				res = false;
			}
			else {
				res = false;
			}
		}
		return res;
	}
	
	public void setMetadataValues(JSONObject jsonData) {
		
		try {
			// Every key is stored as text first. A value that parses as a JSON array is
			// re-serialized; one that looks like an array but fails to parse is kept as is, with a
			// warning.
			Iterator<?> keys = jsonData.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				String value = jsonData.getString(key);			
	
				if (JSONUtils.mayBeJSONArray(value)) {
					try {
						JSONArray array = new JSONArray(value); 
						value = array.toString(); // ... and add it as JSON array:
					}
					catch (JSONException e) {
						// no or unparseable json, store as is
						CustomLog.w(TAG, e.getMessage());
					}
				}
				metadataMap.put(key, value);
			}

			String messagesKey = "messages";
			if (jsonData.has(messagesKey)) {
				String messages =  (String) jsonData.get(messagesKey);
				try {
					JSONArray messagesArray = new JSONArray(messages);
					System.out.println(messagesArray);
				} catch (JSONException e) {
					CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
				}
			}
			
			// The typed fields below come from the same keys already copied into the map, so the
			// map and the fields agree right after loading.
			String key = Item.NODE_ID.getName();
			if (jsonData.has(key)) {
				// id from server
				nodeId = (String) jsonData.get(key);
			}
			
			key = Item.NAME.getName();
			if (jsonData.has(key)) {
				filename = jsonData.getString(key);
				if ("gefaesszentrum.xml".equals(filename)) {
				}
			}
			
			key = Item.CREATED.getName();
			if (jsonData.has(key)) {
				created = DateUtils.parse(jsonData.getString(key));
			}

			key = Item.MODIFIED.getName();
			if (jsonData.has(key)) {
				modified = DateUtils.parse(jsonData.getString(key));
			}
			
			//Weiterverarbeitung
			
			key = Item.LINKS.getName();
			
			if (jsonData.has(key)) {
				JSONArray jsonLinks = jsonData.getJSONArray(key);
				
				// Each Link is added to the list before its fields are read. A JSONException
				// inside an element therefore leaves a partly filled link in the list, and the
				// loop goes on with the next element.
				for (int i=0; i<jsonLinks.length(); i++) {
					try {
						JSONObject element = jsonLinks.getJSONObject(i);
						Link linkItem = new Link();
						links.add(linkItem);

						if (element.has("id")) {
							linkItem.id = element.getString("id");
						}
						
						if (element.has("name")) {
							linkItem.name = element.getString("name");
						}

						if (element.has("type")) {
							linkItem.type = WebUtil.DataType.getType(element.getString("type"));
							if (linkItem.type.getName().contains("samIcon")) {
							}
						}

						if (element.has("reference")) {
							linkItem.reference = element.getString("reference");
						}
		
						if (element.has("modified")) {
							linkItem.modified = DateUtils.parse(element.getString("modified"));
						}

						if (element.has("link")) {
							linkItem.link = element.getString("link");
						}
					} catch (JSONException e) {
						Log.w(TAG, e.getMessage());
					}					
				}
			}
		} catch (JSONException e) {
			// A JSONException outside the per-link loop, such as links not being an array, ends
			// the load; map entries and fields already set stay.
			Log.w(TAG, e.getMessage());
		}
	}

	/**
	 * Assigns references rather than copies, so afterwards both objects share the same links list
	 * and metadataMap. A null argument leaves this object unchanged.
	 */
	public void setMetadata(Metadata metadata) {
		if (metadata != null) {
			this.actionId = metadata.actionId;
			this.actions = metadata.actions;
			this.created = metadata.created;
			this.filename = metadata.filename;
			this.id = metadata.id;
			this.layout = metadata.layout;
			this.links = metadata.links;
			setMetadataMap(metadata);
			this.modified = metadata.modified;
			this.nodeId = metadata.nodeId;
			this.parent = metadata.parent;
			this.samIcon = metadata.samIcon;
			this.title = metadata.title; 
			this.visible = metadata.visible;
		}
	}

	public void setMetadataMap(Metadata metadata) {
		if (metadata != null) {
			this.metadataMap = metadata.metadataMap;
		}
	}

	/**
	 * Walks every public field, including inherited ones, and puts each under its field name.
	 * metadataMap is unwrapped into top-level keys, and nodeId is also written as "id". getFields
	 * returns the fields in no fixed order, so when a map key equals a field name, the later write
	 * wins.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		// loop thru all fields of this class
		for (Field field : this.getClass().getFields()) {
			try {
				if ("metadataMap".equals(field.getName())) {
					metadataMapToJson(json);
				} else {
					json.put(field.getName(), field.get(this));
					// ... and add second time as "id"
					if ("nodeId".equals(field.getName())) {
						json.put(Item.NODE_ID.getName(), field.get(this));
					}
				}
			} catch (JSONException e) {
				CustomLog.e(TAG, e);
			} catch (IllegalAccessException e) {
				CustomLog.e(TAG, e);
			} catch (IllegalArgumentException e) {
				CustomLog.e(TAG, e);
			}
		}
		return json;
	}

	/**
	 * Unwrap metadataMap for JSON
	 */
	protected void metadataMapToJson(JSONObject json) {
		// loop thru all metadataMap entries 	
		for (String key : this.metadataMap.keySet()) {
			// For each entry the first matching rule applies: a parseable array goes in as a
			// JSONArray, exactly "true" goes in as Boolean true, dropped keys are skipped, and
			// everything else goes in as a string.
			String value = this.metadataMap.get(key);
			try {
				// parse arrays
				if (JSONUtils.mayBeJSONArray(value)) {
					try {
						JSONArray array = new JSONArray(value);
						json.put(key, array);
						continue;
					}
					catch (JSONException e) {
						// no or unparseable json, store as is
						CustomLog.w(TAG, e.getMessage());
					}
				}
				if (isBoolean(value)) {
					json.put(key, Boolean.valueOf(value));
					continue;
				}
				// && binds tighter than ||, so the EEAPP check covers only sbd:wbsElement and
				// sbd:orderCode. cm:content is always dropped, and an empty value never overwrites
				// a key already written, for example by a field that toJson put earlier.
				if (App.isAppName(App.AppName.EEAPP)
					&& ("sbd:wbsElement".equals(key) || "sbd:orderCode".equals(key))
							|| "cm:content".equals(key)
							|| (json.has(key) && TextUtils.isEmpty(value))) 
				{
					continue;
				}
				json.put(key, value);
			} catch (JSONException e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			}
		}
	}

	/**
	 * "cm:content" is never sent. In EEAPP, title is renamed to "sbd:zalvovoTitle", subtitle is
	 * split into numbered lines, and every other key is put as is. Otherwise only notifications,
	 * unread and path are kept.
	 */
	public JSONObject toJsonCustomValues() {
		JSONObject json = new JSONObject();

		for (String key : this.metadataMap.keySet()) {
			String value = this.metadataMap.get(key);
			// Every entry is logged at info level before the filtering below.
			CustomLog.i("MetaData2.toJsonCustomValues()", key + "=" + value);
			try {
				if ("cm:content".equals(key)) {
					continue;
				}
				if (App.isAppName(App.AppName.EEAPP)) {
					if ("sbd:wbsElement".equals(key)) {
						json.put(key, value);
						continue;
					}
					if ("sbd:orderCode".equals(key)) {
						json.put(key, value);
						continue;
					}
					if (Item.TITLE.getName().equals(key)) {
						json.put("sbd:zalvovoTitle", value);
						continue;
					}
					if (Item.SUBTITLE.getName().equals(key)) {
						// get the array
						JSONArray names = new JSONArray(value);
						for (int i=0; i<names.length(); i++) {
							// create new key
							json.put("sbd:zalvovoLine" + (i+1), names.get(i));
						}
						continue;
					}
					// There is no continue here: the value is put under its own key, and control
					// falls into the checks below, which at most put the same value again.
					json.put(key, value);
				}
				if (Item.MESSAGES.getName().equals(key)) {
					json.put(Item.MESSAGES.getName(), value);
					continue;
				}
				if ("sbd:unread".equals(key)) {
					json.put(key, value);
					continue;
				}
				if ("path".equals(key)) {
					json.put(key, value);
				}
			} catch (JSONException e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			}
		}
		return json;
	}

	@Override 
	public String toString() {
		// Parts are appended with no separator between them. A map value appears only when it
		// looks like JSON and parses as an object or, failing that, as an array; other values are
		// left out.
		StringBuilder output = new StringBuilder();
		output
			.append("id=" + this.id)
			.append("path=" + getMetadataValue(Item.FILE_PATH))
			.append("name=" + this.filename)
			.append("modified=" + this.modified)
			.append("created=" + this.created);
		for (String key : this.metadataMap.keySet()) {
			String value = this.metadataMap.get(key);
			if (JSONUtils.mayBeJSON(value)) {
				try {
					JSONObject obj =  new JSONObject(value);
					output.append(key + "=" + obj.toString());
				} catch (JSONException e) {
					CustomLog.w(TAG, e.getMessage());
					// try array if no JSONObject
					try {
				    	JSONArray obj =  new JSONArray(value);
						output.append(key + "=" + obj.toString());
					} catch (JSONException oe) {
						CustomLog.w(TAG, oe.getMessage());
					}
				}
			}
		}
		return output.toString();
	}
	
	public void setMetadataValue(Item key, String value, Context ctx) {
		setMetadataValue(key, value);
	}
	
	public void setMetadataValue(Item key, String value) {
		metadataMap.put(key.getName(), value);
	}

	/**
	 * Keeps subtitles as a JSON array string. With no subtitle, adding "a" stores ["a"], and
	 * adding "b" then stores ["a","b"]. If the stored value is not an array, the error is logged
	 * and the value stays as it was.
	 */
	public void addSubtitle(String value) {
		try {
			String oldValues = getMetadataValue(Item.SUBTITLE);
			JSONArray subtitles = null;
			if (TextUtils.isEmpty(oldValues)) {
				subtitles = new JSONArray();
			} else {
				subtitles = new JSONArray(oldValues);
			}
			subtitles.put(value);
			setMetadataValue(Item.SUBTITLE, subtitles.toString());
		} catch (JSONException e) {
			CustomLog.e(TAG, e);
		}
	}

	/**
	 * Null means the key is absent, since the default Hashtable cannot hold null values.
	 */
	public String getMetadataValue(Item key) {
		if (metadataMap.containsKey(key.getName())) {
			return metadataMap.get(key.getName());
		}
		return null;
	}
	
	public String getMetadataValue(String key) {
		if (metadataMap.containsKey(key)) {
			return metadataMap.get(key);
		}
		return null;
	}

	/**
	 * Reads the path entry and returns its parent, for example /data/node/file.xml gives
	 * /data/node. A bare name gives null, and a missing path makes new File(null) throw
	 * NullPointerException.
	 */
	public String getFolderPath() {
		String result = getMetadataValue(Item.FILE_PATH);
		File fileOrFolder = new File(result);
		result = fileOrFolder.getParent();	
		return result;
	}

	/**
	 * Parses the links entry of metadataMap, not the links field, and takes the first element
	 * whose text contains samIcon and whose type resolves to SAM_ICON. The result is the image
	 * folder, the link id and the extension of the name, with .png when no extension is found; it
	 * is also cached in samIcon. Returns null when no element matches.
	 */
	public String getSamIcon() {
		String result = null;
		try {
			String metadataValue = getMetadataValue(Item.LINKS);
			if (metadataValue != null) {
				JSONArray jsonLinks = new JSONArray(metadataValue);
				Link linkItem = new Link();
				for (int i=0; i < jsonLinks.length(); i++) {
					try {
						JSONObject element = jsonLinks.getJSONObject(i);
						if (element.toString().contains("samIcon")) {
							if (element.has("id")) {
								linkItem.id = element.getString("id");
							}
							if (element.has("name")) {
								linkItem.name = element.getString("name");
							}
							if (element.has("type")) {
								linkItem.type = WebUtil.DataType.getType(element.getString("type"));
								if (WebUtil.DataType.SAM_ICON == linkItem.type) {

									String fileExtension = FileExtensionFilter.getExtensionFromFile(linkItem.name);

									StringBuilder sb = new StringBuilder();
									sb.append(SystemInfo.getImageFolderName())
										.append(File.separator).append(linkItem.id)
										.append(fileExtension != null ? "." + fileExtension : ".png");
									samIcon = sb.toString();
									result = samIcon;
									break;
								}
							}
						}
					} catch (JSONException e) {
						CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
					}
				}
			}
		} catch (JSONException e) {
			CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
		}
		return result;
	}
	
	/**
	 * Converts the subtitle array into a String array in the same order. Returns null when there
	 * is no subtitle or it cannot be parsed as an array.
	 */
	public String[] getSubtitle() {
		String[] result = null;
		try {
			String metadataValue = getMetadataValue(Item.SUBTITLE);
			if (metadataValue != null) {
				JSONArray subtitles = new JSONArray(metadataValue);
				result = new String[subtitles.length()];
				for (int i=0; i < subtitles.length(); i++) {	
					result[i] = subtitles.getString(i);
				}
			}
		} catch (JSONException e) {
			CustomLog.e(TAG, e.getMessage());
		} catch (NullPointerException e) {
			CustomLog.e(TAG, e.getMessage());
		}
		return result;
	}

	@Override
	public int hashCode() {
		// set default unique hash
		int id = super.hashCode();
		// build hash code of filename & path (what equals compares), nodeId or filename
		String path = getMetadataValue(Item.FILE_PATH);
		// This branch matches equals: two equal objects share a filename and a non-null path, so
		// both hash the same inputs here. Without both values, nodeId or filename is used; when
		// all are missing, the Object hash is kept and an error is logged.
		if (filename != null && path != null) {
			id = filename.hashCode() & path.hashCode();
		} else if (nodeId != null) {
			id = nodeId.hashCode();
		} else if (filename != null) {
			id = filename.hashCode();
		} else {
			CustomLog.e(TAG, "No hashCode for :" + toString());
		}
		return id;
	}
	
	/**
	 * compares filename and path; without either it is equal to no other Metadata
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Metadata)) {
			return false;
		}
		if (filename == null || !filename.equals(((Metadata)o).filename)) {
			return false;
		}
		String path = getMetadataValue(Item.FILE_PATH);
		return path != null && path.equals(((Metadata)o).getMetadataValue(Item.FILE_PATH));
	}

	@Override
	public int getBadgeCount() {
		int result = 0;
		try {
			String value = getMetadataValue(Item.BADGE_IDS);
			if (value != null && !value.isEmpty()) {
				JSONObject badgesJson = new JSONObject(value);
				if (badgesJson != null) {
					result = getBadgeFromJsonRNew(badgesJson);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG , e.getMessage());
		}
		return result;
	}
	
	/**
	 * removes the item with the given <code>targetNodeId</code> value
	 */
	public void removeBadge(String targetNodeId) {
		try {
			String metadataValue = getMetadataValue(Item.BADGE_IDS);
			if (metadataValue != null) {
				// The unread entry is parsed, JSONUtils.remove drops the given id, and the
				// re-serialized object replaces the stored string. With no entry, nothing changes.
				JSONObject zalvovoNotifications = new JSONObject(metadataValue);
				JSONUtils.remove(targetNodeId, zalvovoNotifications);
				metadataValue = zalvovoNotifications.toString();
				setMetadataValue(Item.BADGE_IDS, metadataValue);
			}
		} catch (JSONException e) {
			Log.e(TAG , e.getMessage());
		}
	}

	/**
	 * Builds one "key : value" line per map entry, in the map's iteration order.
	 */
	public String getMetadataInfo() {
		StringBuilder info = new StringBuilder("");
		for (String key : this.metadataMap.keySet()) {
			String value = this.metadataMap.get(key);
			info.append(key + " : " + value + "\n");
		}
		return info.toString();
	}

	public boolean haveChanged(Metadata other) {

		// Field lists are compared by declaration, not by value. For two objects of the same class
		// the lists match, so the result comes from comparing the metadata maps.
		boolean fieldsAreEuqal = Arrays.equals(this.getClass().getDeclaredFields(), other.getClass().getDeclaredFields());

		boolean mapsAreequal = this.metadataMap.equals(other.metadataMap);

		return !fieldsAreEuqal || !mapsAreequal;
	}

}
