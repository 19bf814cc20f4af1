/*
 * Holds process-wide state for the app as static fields: display metrics, the parsed app
 * configuration and its properties, optional downloaded language strings, and cached bar heights.
 * onCreate stores the first instance and runs init once, then reloads the configuration on every
 * call, reading app.xml from the root folder when present and the bundled raw copy otherwise.
 * Resource helpers resolve names through that instance and strip any extension, trying files under
 * the image or layout folders before or after packaged resources. Density helpers dereference
 * displayMetrics, so they need init to have run first.
 */
package com.zalvovo.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.zalvovo.app.broadcast.NetworkStateReceiver;
import com.zalvovo.app.initialisation.AppConfiguration;
import com.zalvovo.app.initialisation.AppProperties;
import com.zalvovo.app.initialisation.LanguageProperties;
import com.zalvovo.app.initialisation.PropertyParser;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.BitmapUtils;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class App extends Application {
	
	private static final String TAG = App.class.getSimpleName();
	/**
	 * Bundled copy of app.xml, used when no downloaded file can be opened.
	 */
	private static final int appXml = R.raw.app;
	/**
	 * Heap limit in KiB, fixed when the class loads.
	 */
	private static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	/**
	 * Counter shared by generateViewId; its current value is the next id handed out.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	private static DisplayMetrics displayMetrics;
	/**
	 * Stays null when no downloaded strings file exists; getStringResource then falls back to
	 * packaged strings.
	 */
	private static LanguageProperties languageProperties;
	private static AppProperties appProperties;

	/**
	 * -1 means not yet resolved; the getter caches a value only once it is positive.
	 */
	private static int statusBarHeight = -1;
	private static int actionBarHeight = -1;
	/**
	 * maxMemory divided by screen density, e.g. 196608 KiB at density 3.0 gives 65536;
	 * isLimitReached compares against this figure.
	 */
	private static int customMaxMemory;
	private static AppConfiguration appConfiguration;
	protected static App instance;
	/**
	 * Null until isDebugging first runs checkDebugMode.
	 */
	private static Boolean isInDebugMode = null;
	public static boolean isInitialized = false;

	/**
	 * Dereferences appConfiguration directly, so initAppConfiguration must have run.
	 */
	public static boolean isAppFamily(AppFamily name) {
		return appConfiguration.appFamily == name;
	}

	/**
	 * Upper-cases the configured name in the US locale and maps it to an AppName, e.g. "praxisApp"
	 * becomes PRAXISAPP. An empty name gives false. A name with no matching constant makes valueOf
	 * throw, and so does a missing configuration; both are caught and logged, giving false.
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isAppName(AppName name) {

		boolean res = false;
		try {
			if (!TextUtils.isEmpty(appConfiguration.appName)) {
				final AppName configuredName = AppName.valueOf(appConfiguration.appName.toUpperCase(Locale.US));
				res = configuredName == name;
			}
		} catch (Exception e) {
			CustomLog.w(TAG, "Unable to determine app name.");
		}

		return res;
	}

	public static String getAppName() {
		return appConfiguration.appName;
	}

	public static App getInstance() {
		return instance;
	}

	/**
	 * The instance guard keeps init to one run per process. The configuration below is reread on
	 * every call.
	 */
	@Override
	public void onCreate() {
		if (instance == null) {
			instance = this;
			init();
		}
		initAppConfiguration();

		super.onCreate();
	}
	
	/**
	 * Registers the receiver on the application itself, so it stays registered for as long as the
	 * process runs.
	 */
	private void init() {

		displayMetrics =  getResources().getDisplayMetrics();

		// Dividing by density keeps the limit in step with screen size; see customMaxMemory for a
		// worked figure.
		customMaxMemory = (int) inverseDensitised(maxMemory);
		CustomLog.i(TAG, "Memory info: " + customMaxMemory + " / " + maxMemory);

		// Since API 24 CONNECTIVITY_CHANGE reaches only receivers registered at run time; the work
		// NetworkStateReceiver holds lives only as long as this process anyway.
		registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Reads the raw resource named app_xml through FileUtils.getInputStream and parses it like
	 * initAppConfiguration. Any failure is only logged, so appConfiguration and appProperties keep
	 * their earlier values.
	 */
	public void initEncryptedAppConfiguration() {
		try {
			int id = getResourceId("app_xml", CustomResourceType.RAW);
			InputStream is = getResources().openRawResource(id);
			is = FileUtils.getInputStream(is);
			XmlElement element = PropertyParser.readStream(is);
			appConfiguration = new AppConfiguration(element);
			appProperties = appConfiguration.appProperties;
		} catch (Exception e) {
			CustomLog.e(TAG, e);
		}
	}
	
	/**
	 * Replaces the configuration and its properties. When no strings file exists,
	 * languageProperties becomes null and drops any earlier set. When opening the file fails, the
	 * earlier set is kept.
	 */
	public void initAppConfiguration() {
		InputStream is = getAppXmlInputStream();
		XmlElement element = PropertyParser.readStream(is);
		appConfiguration = new AppConfiguration(element);
		appProperties = appConfiguration.appProperties;
		// Strings the server published for the device's language, as SyncTask stores them
		File strings = SystemInfo.getLanguageUrl(Locale.getDefault().getDisplayLanguage());
		try {
			languageProperties = strings.exists() ? new LanguageProperties(PropertyParser.readStream(new FileInputStream(strings)), Locale.getDefault()) : null;
		} catch (FileNotFoundException e) {
			CustomLog.e(TAG, e);
		}
	}

	/**
	 * Prefers the downloaded app.xml. It falls back to the bundled resource when the file is
	 * absent, or when it exists but cannot be opened.
	 */
	private InputStream getAppXmlInputStream() {
		InputStream is = null;
		File f = FileUtils.newFile(SystemInfo.getRootUrl(), "appxml/app.xml");

		if (f.exists()) {
			try {
				is = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				CustomLog.e(TAG, e);
				is = getResources().openRawResource(appXml);
			}
		} else {
			is = getResources().openRawResource(appXml);
		}
		return is;
	}

	public static AppConfiguration getAppConfiguration() {
		return appConfiguration;
	}
	
	public AppProperties getAppProperties(){
		return appProperties;
	}

	/**
	 * Defaults the target width to the screen width.
	 */
	public static Bitmap getBitmapResource(int resourceId) {
		return getBitmapResource(resourceId, getDisplayMetrics().widthPixels);
	}

	public static Bitmap getBitmapResource(String filename) {
		return getBitmapResource(filename, getDisplayMetrics().widthPixels, 0);
	}
	
	public static Bitmap getBitmapResource(int resourceId, int requiredWidth) {
		// The numeric id travels as a name string through the same lookup as file names.
		return getBitmapResource("" + resourceId, requiredWidth, 0);
	}

	/**
	 * Tries, in order: the name as an existing file path; the same base name inside the image
	 * folder, unless the name already points there; a drawable resource named by the part before
	 * the first dot. After that the image-folder path is checked once more. If nothing matches, it
	 * logs with the current stack and returns null. A null filename returns null at once.
	 */
	public static Bitmap getBitmapResource(String filename, int requiredWidth, int requiredHeight) {
		Bitmap bitmap = null;

		if (filename != null) {
			if (new File(filename).exists()) {
				bitmap = BitmapUtils.getScaledBitmap(filename, requiredWidth, requiredHeight);
			} else {
				// look for the file in the image folder
				if (!filename.contains(SystemInfo.getImageRootUrl())) {
					String filePath = SystemInfo.getImageRootUrl() + File.separator + new File(filename).getName();
					if (new File(filePath).exists()) {
						return BitmapUtils.getScaledBitmap(filePath, requiredWidth, requiredHeight);
					}
				}

				String resourceName = filename;
				if (filename.contains(".")) {
					// Keeps only the text before the first dot, e.g. "logo.png" becomes "logo" and
					// "a.b.png" becomes "a".
					resourceName = filename.split("\\.")[0];
				}

				int id = getResourceId(resourceName, CustomResourceType.DRAWABLE);
				if (id > 0) {
					// getResourceId returns -1 without an instance, so this branch runs only when
					// instance is set.
					bitmap = BitmapUtils.getScaledBitmap(instance.getResources(), id, requiredWidth, requiredHeight);
				} else {
					String imagePath = SystemInfo.getImageRootUrl() + "/" + new File(filename).getName();
					if (new File(imagePath).exists()) {
						bitmap = BitmapUtils.getScaledBitmap(imagePath, requiredWidth, requiredHeight);
					} else {
						CustomLog.e(TAG, "Bitmap/Drawable not found: " + filename, Thread.currentThread().getStackTrace());
					}
				}
			}
		}

		return bitmap;
	}

	/**
	 * Returns null for an id of zero or below, for a missing instance, or when the resource is not
	 * found.
	 */
	private static Drawable getResourceDrawable(int id) {
		Drawable d = null;
		if (id > 0 && instance != null) {
			try {
				d = instance.getResources().getDrawable(id);
			} catch (Resources.NotFoundException e) {
				CustomLog.e(TAG, e.getMessage());
			}
		}
		return d;
	}
	
	public static BitmapDrawable getDrawableResource(String shapeName) {
		return getDrawableResource(shapeName, getDisplayMetrics().widthPixels, 0);
	}

	public static BitmapDrawable getDrawableResource(String shapeName, int requiredWidth, int requiredHeight) {

		Bitmap bitmap = getBitmapResource(shapeName, requiredWidth, requiredHeight);

		if (bitmap != null) {
			return new BitmapDrawable(null, bitmap);
		}

		return null;
	}

	/**
	 * Goes through Resources.getDrawable rather than the bitmap path, so the drawable type the
	 * resource declares is kept.
	 */
	public static Drawable getNinePatchDrawable(String name) {

		int id = getResourceId(name, CustomResourceType.DRAWABLE);
		return getResourceDrawable(id);
	}

	/**
	 * Each part is resolved separately and concatenated; a null part appends the text "null",
	 * since StringBuilder does that for a null String.
	 */
	public static String getStringResources(String... resources) {
		StringBuilder builder = new StringBuilder();
		for (String r : resources) {
			builder.append(getStringResource(r));
		}
		return builder.toString();
	}

	public static String getStringResource(int id) {
		return getStringResource(id + "");
	}

	/**
	 * With language properties loaded, it looks the string up by resource id, then by name, then
	 * falls back to the name itself. Without them, it uses the packaged string when the id is
	 * positive, otherwise the name. Any exception also yields the name, so only a null name
	 * returns null.
	 */
	public static String getStringResource(String name) {
		String value;

		if (name == null) {
			value = null;
		} else {
			int id = getResourceId(name, CustomResourceType.STRING);
			try {
				// Properties without a locale count as not loaded.
				if (languageProperties != null && languageProperties.locale != null) {
					value = languageProperties.getString(id);

					if (value == null)
						value = languageProperties.getString(name);

					if (value == null)
						value = name;
				} else if (id > 0) {
					value = instance.getString(id);

					if (value == null)
						value = name;
				} else
					value = name;
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage() + (name != null ? "resource name: " + name : ""));
				value = name;
			}
		}

		return value;
	}

	/**
	 * Returns -1 for an empty name or a missing instance. Otherwise it returns getIdentifier's
	 * result, which is 0 when nothing matches, so callers test for a value above zero. A null type
	 * passes a null type name through.
	 */
	public static int getResourceId(String resourceName, CustomResourceType type) {
		int id = -1;
		if (!TextUtils.isEmpty(resourceName) && instance != null) {
			if (resourceName.contains(".")) {
				resourceName = resourceName.split("\\.")[0];
			}

			id = instance.getResources().getIdentifier(resourceName, type != null ? type.getName() : null, instance.getPackageName());

		}
		return id;
	}

	/**
	 * Generate a value suitable for use in a View
	 * 
	 * @return a generated ID value
	 */
	public static int generateViewId() {
		// compareAndSet fails if another thread moved the counter after the get, and the loop then
		// retries. The value returned is the one read, so ids run 1, 2, up to 0x00FFFFFF, and then
		// wrap to 1.
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
	
	public static DisplayMetrics getDisplayMetrics() {
		return displayMetrics;
	}

	public static float getDensity() {
		return displayMetrics.density;
	}

	/**
	 * Scales by the sp factor, then takes 60 percent, e.g. 20 at a scaled density of 2.0 gives 40
	 * * 0.6 = 24.
	 */
	public static float labelize(float pixels) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, pixels, displayMetrics) * 0.6f;
	}

	/**
	 * Boxing with Float.valueOf selects the Float overload instead of recursing. The cast
	 * truncates, e.g. 15 at density 2.625 gives 39.375 and then 39.
	 */
	public static int densitised(float value) {
		return (int) densitised(Float.valueOf(value));
	}

	public static float densitised(Float value) {
		return value * getDensity();
	}

	/**
	 * Boxing selects the Float overload, as in densitised.
	 */
	public static float inverseDensitised(float value) {
		return inverseDensitised(Float.valueOf(value));
	}

	public static float inverseDensitised(Float value) {
		return value / getDensity();
	}

	/**
	 * Reads the platform dimen status_bar_height. If it is missing, -1 is returned and the lookup
	 * repeats on the next call.
	 */
	public static int getStatusBarHeight() {
		if (statusBarHeight > 0) {
			return statusBarHeight;
		}
		if (instance == null) {
			return statusBarHeight;
		}
		int resourceId = instance.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
            statusBarHeight = instance.getResources().getDimensionPixelSize(resourceId);
		}

		return statusBarHeight;
	}

	/**
	 * On Honeycomb and later, reads actionBarSize from the application theme; otherwise it uses
	 * 40dp. A zero result is not cached, so the theme is read again on the next call.
	 */
	@SuppressLint("InlinedApi")
	public static int getActionBarHeight() {
		if (actionBarHeight > 0) {
			return actionBarHeight;
		}
		if (instance == null) {
			return actionBarHeight;
		}

		if (availableInAPI(Build.VERSION_CODES.HONEYCOMB)) {
			TypedArray styledAttributes = instance.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
			actionBarHeight = (int) styledAttributes.getDimension(0, 0);
			// Recycling returns the TypedArray to the shared pool; it must not be read afterwards.
			styledAttributes.recycle();
		} else {
			actionBarHeight = densitised(40);
		}

		return actionBarHeight;
	}

	/**
	 * An id that does not resolve gives a null drawable, which clears the background.
	 */
	public static void applyBackground(View view, int resource) {
		applyBackground(view, getResourceDrawable(resource));
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void applyBackground(View view, Drawable drawable) {
		if (view != null) {
			// setBackground exists from API 16; older versions use setBackgroundDrawable.
			if (availableInAPI(Build.VERSION_CODES.JELLY_BEAN))
				view.setBackground(drawable);
			else
				view.setBackgroundDrawable(drawable);
		}
	}

	public static boolean availableInAPI(int api) {
		return Build.VERSION.SDK_INT >= api;
	}

	/**
	 * Computed once and cached; the first call needs instance to be set.
	 */
	public static boolean isDebugging() {
		if(isInDebugMode == null) {
			isInDebugMode = checkDebugMode();
		}
		return isInDebugMode;
	}
	
	/**
	 * Reports whether the installed package carries FLAG_DEBUGGABLE. A lookup failure is logged
	 * and counts as not debuggable.
	 */
	private static boolean checkDebugMode() {
		boolean debug = false;

		PackageManager pm = instance.getPackageManager();
	    try {
	        ApplicationInfo appinfo = pm.getApplicationInfo(instance.getPackageName(), 0);
	        if ((0 != (appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE))) {
	        	debug = true;
	        }
	    } catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage() != null
					? "Error checking debuf mode\n" + e.getMessage()
					: "Error checking debuf mode");

	    }

		return debug;
	}

	public static void hideSoftKeyboard(View view)
    {
		if(view != null) {
			((InputMethodManager) getInstance().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
    }

	/**
	 * layoutName must be non-null. A packaged layout with the base name is inflated directly.
	 * Otherwise the method looks for a file in the layout folder; if absent, it stores the bundled
	 * listview_item layout under that name. If the file is then present, it inflates from it; if
	 * not, it logs and returns null.
	 */
	public static View getLayoutResource(String layoutName, ViewGroup root, boolean attachToRoot) {
		String resourceName = layoutName;
		if(layoutName.contains(".")){
			resourceName = layoutName.split("\\.")[0];
		}
		
		int viewID = getResourceId(resourceName, CustomResourceType.LAYOUT);
		View view = null;
		
		if(viewID > 0){
			// inflate from layout resource
			view = LayoutInflater.from(instance).inflate(viewID, root, attachToRoot);
			return view;
		}else{
			// Copy the fallback layout xml into the layout folder
			String filePath = SystemInfo.getLayoutRootUrl() + "/" + new File(layoutName).getName();
			if(!new File(filePath).exists()){
				try {
					InputStream in = instance.getResources().openRawResource(R.raw.listview_item);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int size = 0;
					byte[] buffer = new byte[1024];
					while ((size = in.read(buffer)) != -1) {
						out.write(buffer, 0, size);
					}
					FileUtils.saveFileAsync(SystemInfo.getLayoutFolderName() + new File(layoutName).getName(), out.toByteArray());
				} catch (IOException e) {
					CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
				}
			}
			
			if(new File(filePath).exists()){
				//Load layout xml
				try {
					XmlPullParserFactory ppf = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = ppf.newPullParser();
					xpp.setInput(new FileInputStream(new File(filePath)), "UTF-8");
					view = LayoutInflater.from(instance).inflate(xpp, root, attachToRoot);
					
					return view;
				} catch (FileNotFoundException e) {
					CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
				} catch (XmlPullParserException e) {
					CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
				}
			}
		}
		CustomLog.e(TAG, "View not found: " + layoutName);
		return view;
	}
	
	/**
	 * Returns 0 without an instance, where getResourceId returns -1.
	 */
	public static int getIdentifier(String name, ResourceType type) {
		return instance == null ? 0 : getIdentifier(name, type, instance.getPackageName());
	}
	
	/**
	 * type must be non-null once an instance exists, since its name is read directly.
	 */
	public static int getIdentifier(String name, ResourceType type, String defPackage) {
		return instance == null ? 0 : instance.getResources().getIdentifier(name,type.getName(), defPackage);
	}
	
	@SuppressWarnings("deprecation")
	public static int getFreeMemory() {
		int freeMemory = (int) (Runtime.getRuntime().freeMemory() / 1024);
		CustomLog.i(TAG, "Free Memory: " + freeMemory + "/" + customMaxMemory + "/" + maxMemory);
		return freeMemory;
	}
	
	/**
	 * totalMemory counts the whole heap currently reserved, its free part included, in KiB.
	 */
	public static int getUsedMemory() {
		int usedMemory = (int) (Runtime.getRuntime().totalMemory() / 1024);
		CustomLog.i(TAG, "Used Memory: " + usedMemory + "/" + customMaxMemory + "/" + maxMemory);
		return usedMemory;
	}

	/*
	 * returns true if used memory is greater than the given ratio of the custom max memory
	 */
	public static boolean isLimitReached(float maxMemoryPercentage){
		// Example: customMaxMemory 65536 and ratio 0.8 give 52428.8 KiB; the result is true once
		// getUsedMemory exceeds that.
		boolean reached = (customMaxMemory * maxMemoryPercentage) < getUsedMemory();
		return reached;
	}
	
	/**
	 * Returns KiB left below the heap limit. On Honeycomb and later it subtracts the Java heap in
	 * use; before that it subtracts the native heap allocated, e.g. 196608 - 50000 = 146608. Both
	 * terms are divided by 1024 before subtracting.
	 */
	public static long calcAvailableMemory() {
	    long size = Runtime.getRuntime().maxMemory();
	    String memType = "";
	    
	    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
	    	size = size / 1024 - Runtime.getRuntime().totalMemory() / 1024;
	    	memType = "JAVA";
	    }else{
	    	size = size / 1024 - Debug.getNativeHeapAllocatedSize() / 1024;
	    	memType = "NATIVE";
	    }
	    Log.i(TAG, "calcAvailableMemory, size = " + size + ", type = " + memType);		
		return size;
	}

	public enum AppFamily {
		NONE("none"), PRAXIS("PraxisApp"), EE("ee");
		private String name = "";

		AppFamily(String appFamily) {
			name = appFamily;
		}

		public String getName() {
			return name;
		}

		/**
		 * Matching is exact and case-sensitive; an unknown or null name gives NONE.
		 */
		public static AppFamily getAppFamily(String appFamily) {
			for (AppFamily f : AppFamily.values()) {
				if (f.getName().equals(appFamily)) {
					return f;
				}
			}
			return NONE;
		}
	}

	/**
	 * isAppName compares these constants against the configured name upper-cased.
	 */
	public enum AppName {
		EEAPP,
		PRAXISAPP
	}

	public enum ResourceType {

		ANIM,
		ARRAY,
		ATTR,
		BOOL,
		COLOR,
		DIMEN,
		DRAWABLE,
		ID,
		INTEGER,
		LAYOUT,
		MENU,
		PLURALS,
		RAW,
		STRING,
		STYLE,
		XML;

		private String resourceName;
		
		ResourceType(){
			this.resourceName = name();
		}

		/**
		 * Lower-casing gives Android's resource type strings, e.g. DRAWABLE becomes "drawable".
		 */
		public String getName() {
			return resourceName.toLowerCase(Locale.US);
		}
	}
	
	/**
	 * The subset of resource types passed to getResourceId.
	 */
	public enum CustomResourceType{
		DRAWABLE,
		LAYOUT,
		STRING,
		RAW;
		
		private String resourceName;
		
		CustomResourceType(){
			this.resourceName = name();
		}

		public String getName() {
			return resourceName.toLowerCase(Locale.US);
		}
	}
}
