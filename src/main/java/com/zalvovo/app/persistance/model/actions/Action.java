/*
 * Maps action element names to the classes that implement them, so that an action class can be
 * looked up by an XML element's name and then instantiated by reflection. Each constructed
 * instance fills its own map. A shared instance is available through getInstance.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.App;
import com.zalvovo.app.persistance.model.elements.Html;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.utils.Reflection;

import java.util.HashMap;
import java.util.Map;

public class Action {
	public static final String TAG = AbstractMetadataAction.class.getSimpleName();

	protected Map<String, Class<?>> actions = new HashMap<String, Class<?>>();

	public String name;
	public Class<?> cls;

	private static final class InstanceHolder {
		/**
		 * The JVM initializes InstanceHolder only when getInstance first reads it. The shared
		 * instance is therefore created at that moment, through Reflection with the application
		 * instance.
		 */
		static final Action instance;
		static {
			instance = Reflection.newInstance(App.getInstance(), Action.class);
		}
	}

	public static Action getInstance() {
		return InstanceHolder.instance;
	}

	public Action() {
		actions.put("archive", Archive.class);
		actions.put("delete", Delete.class);
		actions.put("move", Move.class);
		actions.put("sam", SamAction.class);
		actions.put("jump", JumpAction.class);
		actions.put("logout", LogoutAction.class);
		// Both "sync" and "syncAction" resolve to SyncAction, so either element name gives the
		// same action.
		actions.put("sync", SyncAction.class);
		actions.put("syncAction", SyncAction.class);
		actions.put("http", Http.class);
		actions.put("html", Html.class);
		actions.put("route", RouteModeDialog.class);
		actions.put("mapType", MapTypeDialog.class);
		actions.put("mapTraffic", MapTrafficAction.class);
		actions.put("saveImage", SaveDrawing.class);
		actions.put("clearImage", ClearDrawing.class);
		actions.put("refresh", Refresh.class);
		actions.put("fragment", FragmentAction.class);
		actions.put("locations", LocationAction.class);
	}

	/**
	 * Returns null for a name with no registered class. An unknown name is not reported here.
	 */
	public Class<?> getActionClass(String name) {
		return actions.get(name);
	}
}
