/*
 * Routes URLs that web views hand to the app to one handler per custom scheme, and reports whether
 * each URL was consumed. handleProtocol strips any baseUrl marker, decodes the string, and parses
 * it with a no-op stream handler so unknown schemes are accepted. It then dispatches mailto links,
 * or else the first Protocol constant whose text contains the scheme. Handlers write metadata,
 * save XML copies, start syncs, open dialer or mail intents, or call JavaScript functions on the
 * page; results that arrive later (ticket, sync, SAM save) come back through listeners. After a
 * dispatch, goBack=true and goHome=true in the URL trigger back or home navigation, except for a
 * started sync, which navigates once it finishes.
 */
package com.zalvovo.app.utils.web;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.WebViewFragment;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.listener.Listener;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.sync.SyncListener;
import com.zalvovo.app.sync.SyncListenerImpl;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.JSONUtils;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Services the various Zalvovo protocols, intended to allow custom behaviour for each.
 */
public class ProtocolHandler {

    private static final String TAG = ProtocolHandler.class.getSimpleName();

    /**
     * Each constant's string is matched by containment against the parsed URL scheme, so scheme
     * addr selects ADDR_CONTACT and scheme tel selects tel, whose string keeps the colon.
     * Declaration order breaks ties: scheme sam is contained in both sam and samget, and sam comes
     * first.
     */
    public enum Protocol {
        ADDR_CONTACT("addr:contact"),
        APP_NAME("appname"),
        METADATA("metadata"),
        ZALVOVO("zalvovo"),
        HOME("home"),
        HOST("host"),
        sam("sam"),
        sam_get("samget"),
        sync("sync"),
        tel("tel:"),
        TICKET("ticket");

        String protocol;
        Protocol(String protocol) {
            this.protocol = protocol;
        }

        public String getProtocol() {
            return protocol;
        }
    }


    /**
     * Protected so subclasses can override the protected handlers and the onMetadataHandled hook.
     */
    protected ProtocolHandler() {
    }

    /**
     * The instance is built the first time this method touches InstanceHolder.
     */
    public static ProtocolHandler getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Holder idiom: the JVM initialises this class only on first use and only once, creating the
     * instance through Reflection.newInstance with the application.
     */
    private static final class InstanceHolder {
        static final ProtocolHandler instance = Reflection.newInstance(App.getInstance(), ProtocolHandler.class);
    }

    /**
     * Services the different protocols that are sent to the App from the web views
     *
     * @return true we handled the protocol and prevent further processing, false continues processing the protocol
     */
    protected boolean handleProtocol(String stringURL, WebView view, MasterFragment fragmant,
                                     CustomWebViewClient.WebViewClientListener webViewClientListener) {
        try {
            // replace removes the marker wherever it occurs in the string, not only at the start.
            if (stringURL.startsWith("baseUrl")) {
                stringURL = stringURL.replace("baseUrl", "");
            }

            // decoded falls back to the raw string. stringURL keeps the %22 replacement below and
            // is what the metadata, sam and tel handlers receive.
            String decoded = stringURL;
            try {
                if (stringURL.contains("%22")) {
                    stringURL = stringURL.replace("%22", "\"");
                }

                decoded = URLDecoder.decode(stringURL, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                CustomLog.e(TAG, e.getMessage());
                // Returning false lets the web view go on with the URL. The broader catch below
                // returns true, so a URL that fails to decode, for example because of a malformed
                // % escape, is swallowed.
                return false;
            } catch (Exception e) {
                CustomLog.e(TAG, e.getMessage());
                return true;
            }

            // A dummy stream handler allows the custom protocols to be parsed
            URL url = new URL(null, decoded, new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return null;
                }
            });

            boolean handled = false;
            // Mail links are handled before any scheme match and never reach the goBack/goHome
            // checks.
            if (MailTo.isMailTo(url.toString())) {
                handled = handleMail(url.toString(), view, fragmant);
                return handled;
            } else {
                // The loop returns on the first matching constant, so at most one handler runs. A
                // scheme that matches no constant falls through to false.
                for (Protocol protocol : Protocol.values()) {
                    if (protocol.getProtocol().contains(url.getProtocol())) {
                        switch (protocol) {
                            case ADDR_CONTACT:
                                handled = handleContact();
                                break;

                            case APP_NAME:
                                handled = handleAppName(view);
                                break;

                            // Re-parsing the undecoded string against url lets it inherit url's
                            // no-op handler, since both share the scheme, so the custom scheme
                            // still parses.
                            case METADATA:
                                // the link as given: its query is decoded once, where it is parsed
                                handled = handleMetadata(new URL(url, stringURL), view, fragmant, webViewClientListener);
                                break;

                            case sam:
                                // the link as given: its query is decoded once, where it is parsed
                                handled = handleSam(new URL(url, stringURL), view, fragmant, webViewClientListener);
                                break;

                            case sam_get:
                                handled = handleSamGet(url, view, fragmant, webViewClientListener);
                                break;

                            case ZALVOVO:
                                handled = handleScript(url, view, fragmant, webViewClientListener);
                                break;

                            case HOME:
                                handled = handleHome(url, fragmant);
                                break;

                            case HOST:
                                handled = handleHost(view);
                                break;
                            // A started sync returns at once and skips goBack/goHome here, because
                            // its listener performs them once the sync ends. A false result, when
                            // there is no fragment context, falls through to them immediately.
                            case sync:
                                handled = handleSync(url, view, fragmant);
                                if (handled) return true;

                                break;
                            case tel:
                                // the link as given: decoding would turn the "+" of a number into a space
                                handled = handleTel(stringURL, fragmant);
                                break;

                            case TICKET:
                                handled = handleTicket(url.toString(), view, fragmant);
                        }

                        // Both checks run after every dispatched protocol except a started sync,
                        // and they test the decoded URL text.
                        goBackIfRequested(url, fragmant);
                        goHomeIfRequested(url, fragmant);
                        return handled;
                    }
                }
            }

        } catch (MalformedURLException e) {
            // A string that cannot be parsed as a URL is logged and left to the web view.
            CustomLog.e(TAG, e.getMessage());
        }

        return false;
    }

    /**
     * Updates the metadata of a file with the values passed in the URL
     */
    protected boolean handleMetadata(URL url, WebView webView, MasterFragment fragmant,
                                     CustomWebViewClient.WebViewClientListener webViewClientListener) {

        try {
            Metadata metadata = null;
            String xmlFilePath;
            // There are two URL shapes. One carries a JSON object, detected by "json" anywhere in
            // the URL, whose path names the file; in the other, the URL path is the file path and
            // the query holds name=value pairs.
            if (url.toString().contains("json")) {
                String decodedURL = URLDecoder.decode(url.getQuery(), "UTF-8");
                JSONObject jsonObject = JSONUtils.extractJson(decodedURL);

                // Walks up to the nearest Metadata ancestor, stopping at the root frame. Only when
                // none exists is the record looked up by the JSON path.
                AbstractFrame abstractFrame = fragmant.getAbstractFrame();
                while (abstractFrame.parent != null && !(abstractFrame instanceof Metadata)) {
                    abstractFrame = abstractFrame.parent;
                }

                if (abstractFrame instanceof Metadata) {
                    metadata = ((Metadata) abstractFrame);
                } else {
                    metadata = ContentProvider.getMetadataByFilePath(fragmant.context, FileUtils.newFileString(jsonObject.getString("path")));
                }

                xmlFilePath = FileUtils.newFileString(SystemInfo.getRootUrl(), jsonObject.getString("path"));
            } else {
                String path = url.getPath();
                // A URL with no path has nothing to update but still counts as handled.
                if (path == null) {
                    return true;
                }
                String[] values = URLDecoder.decode(path, "UTF-8").split(Pattern.quote(File.separator));

                String filenameValue = values[values.length - 1];
                String dir = "";

                // Rebuilds the directory from all segments but the last, dropping empty ones. For
                // example, /a//b/file.xml splits into "", a, "", b and file.xml, giving dir /a/b
                // and filename file.xml.
                for (int i = 0; i < values.length - 1; i++) {
                    dir = dir + (!"".equals(values[i]) ? File.separator + values[i] : "");
                }

                metadata = ContentProvider.getMetadataByFilePath(fragmant.context,
                        FileUtils.newFileString(dir, filenameValue));

                if (metadata == null) {
                    // An unknown file gets a fresh Metadata named after it, so the query values
                    // below still have a target.
                    metadata = new Metadata();
                    metadata.filename = filenameValue;
                }


                xmlFilePath = SystemInfo.getRootUrl() + dir + File.separator + filenameValue;
            }
            if (metadata != null) {
                File file = new File(xmlFilePath);
                // Values are applied only when the file exists under the root; otherwise the URL
                // is consumed with no change.
                if (file.exists()) {
                    // The JSON form is chosen again here by how the query starts. If parsing
                    // fails, the failure is logged and the steps after the value update still run.
                    if (url.getQuery().startsWith("json")) {
                        try {
                            String decodedURL = URLDecoder.decode(url.getQuery(), "UTF-8");
                            JSONObject jsonObject = JSONUtils.extractJson(decodedURL);

                            metadata.setMetadataValues(jsonObject);
                        } catch (Exception e) {
                            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                        }
                    } else {
                        // First pass: every parameter name is collected and registered with the
                        // space-legal sanitizer. This makes the second parse keep spaces in values
                        // instead of applying the sanitizer used for unregistered names.
                        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                        sanitizer.setAllowUnregisteredParamaters(true);
                        sanitizer.parseUrl(url.toString());

                        for (UrlQuerySanitizer.ParameterValuePair pair : sanitizer.getParameterList()) {
                            sanitizer.registerParameter(pair.mParameter, UrlQuerySanitizer.getSpaceLegal());
                        }

                        // the sanitizer decodes the names and values
                        sanitizer.parseUrl(url.toString());
                        for (UrlQuerySanitizer.ParameterValuePair pair : sanitizer.getParameterList()) {
                            // For EEAPP, sbd:zalvovoLine2 replaces only the second entry of the
                            // existing subtitle array, and only when that array has at least two
                            // entries. For example, ["A","B"] with value C becomes ["A","C"]; the
                            // raw key is not stored.
                            if (App.isAppName(App.AppName.EEAPP)) {
                                if (pair.mParameter.equals("sbd:zalvovoLine2")) {
                                    JSONArray metadataSubtitles = new JSONArray(metadata.getMetadataValue(Metadata.Item.SUBTITLE));

                                    if (metadataSubtitles != null && metadataSubtitles.length() > 1) {
                                        metadataSubtitles.put(1, pair.mValue);
                                        metadata.setMetadataValue(Metadata.Item.SUBTITLE, metadataSubtitles.toString());
                                    }
                                    continue;
                                }
                            }
                            CustomLog.i(TAG, pair.mParameter + ": " + pair.mValue);
                            // Every other pair is stored under its raw name, overwriting any
                            // earlier value under that name.
                            metadata.metadataMap.put(pair.mParameter, pair.mValue);
                        }
                    }

                    // Runs after all values are applied and before the EEAPP database write and
                    // the badge refresh.
                    onMetadataHandled(fragmant, metadata);

                    if (App.isAppName(App.AppName.EEAPP)) {
                        StaticMetadataDB.update(fragmant.context, metadata);
                    }

                    // The badge JSON is parsed only to log the unread count. A value that is not
                    // JSON throws into the outer catch, which then skips the refresh below.
                    String badge = metadata.getMetadataValue(Metadata.Item.BADGE_IDS);
                    if (badge != null) {
                        CustomLog.i(TAG, "unread:" + metadata.getMetadataValue(Metadata.Item.BADGE_IDS));
                        int unreadCount = AbstractFrame.getBadgeFromJsonRNew(new JSONObject(metadata.getMetadataValue(Metadata.Item.BADGE_IDS)));
                        CustomLog.i(TAG, "unread count:" + unreadCount);
                    }

                    MainFragmentActivity.refreshBadge();
                }

            }
        } catch (Exception e) {
            // Every failure is logged and the URL is still reported as handled, so a metadata link
            // never loads in the web view.
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }

        return true;
    }

    /**
     * Hook for subclasses, called after the metadata values have been updated
     */
    protected void onMetadataHandled(MasterFragment masterFragment, Metadata metadata) {
    }


    /**
     * Saves a copy of the referenced XML with the metadata passed in the URL
     */
    protected boolean handleSam(URL url, WebView view, MasterFragment fragmant,
                                CustomWebViewClient.WebViewClientListener webViewClientListener) {

        try {
            // The same two-pass parse as in handleMetadata, applied to the URL as received.
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(url.toString());

            for (UrlQuerySanitizer.ParameterValuePair pair : sanitizer.getParameterList()) {
                sanitizer.registerParameter(pair.mParameter, UrlQuerySanitizer.getSpaceLegal());
            }

            // the sanitizer decodes the names and values
            sanitizer.parseUrl(url.toString());

            // The decoded path names the source XML relative to the root: the last segment is the
            // file name and the rest is its folder.
            String decodedPath = URLDecoder.decode(url.getPath(), "UTF-8");
            String[] values = decodedPath.split(Pattern.quote(File.separator));

            String filenameValue = values[values.length - 1];
            String parent = FileUtils.newFile(values).getParent();
            String sourceXmlFilePath = FileUtils.newFileString(SystemInfo.getRootUrl(), parent, filenameValue);
            // Canonical paths resolve .. and links, so a path that climbs out of the root, such as
            // /../x, is refused and the URL is left unhandled.
            if (!isInsideFolder(SystemInfo.getRootUrl(), sourceXmlFilePath)) {
                CustomLog.e(TAG, "Path outside of root folder: " + decodedPath);
                return false;
            }

            System.out.println("NewSAM");

            // Stored records whose filename contains this name decide the numeric prefix of the
            // copy. With 2_doc.xml and 5_doc.xml stored, the copy is named 6_doc.xml.
            ArrayList<Metadata> metadatas = StaticMetadataDB.selectItemsContainingFilename(fragmant.context,
                    filenameValue, true);
            long currentTime = System.currentTimeMillis();

            int highest = getHighestPrefixNumber(metadatas);
            filenameValue = highest + "_" + filenameValue;

            // The creation time in milliseconds is passed, as text, to Metadata's String
            // constructor.
            Metadata metadata = Reflection.newInstance(fragmant.context, Metadata.class, String.class, currentTime + "");
            metadata.filename = filenameValue;


            // The copy goes in the first path of the canvas on the page the pager currently shows;
            // this expects that canvas to be a Folder.
            int currentPosition = fragmant.getViewPagerFragmentParent().getViewPagerAdapter().getCurrentPosition();
            Canvas canvas = fragmant.getViewPagerFragmentParent().getCanvas(currentPosition);

            String metadataFilePath = FileUtils.newFileString(((Folder) canvas).paths.get(0), filenameValue);

            metadata.metadataMap.put(Metadata.Item.FILE_PATH.getName(), metadataFilePath);

            // EEAPP's Line1 and Line2 values collect here in query order.
            JSONArray subtitles = new JSONArray();
            for (UrlQuerySanitizer.ParameterValuePair pair : sanitizer.getParameterList()) {
                String decodedKey = pair.mParameter;
                String decodedValue = pair.mValue;

                // For EEAPP, the sbd: title and line keys go to TITLE and the subtitle array and
                // are not stored raw; sbd:goBack is dropped entirely.
                if (App.isAppName(App.AppName.EEAPP)) {
                    if ("sbd:zalvovoTitle".equals(decodedKey)) {
                        metadata.metadataMap.put(Metadata.Item.TITLE.getName(), decodedValue);
                        continue;
                    } else if ("sbd:zalvovoLine1".equals(decodedKey)) {
                        subtitles.put(decodedValue);
                        continue;
                    } else if ("sbd:zalvovoLine2".equals(decodedKey)) {
                        subtitles.put(decodedValue);
                        continue;
                    } else if ("sbd:goBack".equals(decodedKey)) {
                        continue;
                    }
                }

                // Attempt to find a matching item, if exists add this key:value to the Metadata
                for (Metadata.Item item : Metadata.Item.values()) {
                    // Matching is by substring, and the first Item in declaration order wins. A
                    // SUBTITLE match appends to the subtitles; any other match sets the value.
                    if (decodedKey.contains(item.getName())) {
                        if (item == Metadata.Item.SUBTITLE) {
                            metadata.addSubtitle(decodedValue);
                        } else {
                            metadata.setMetadataValue(item, decodedValue);
                        }
                        break;
                    }

                }

                // every query param is added as well
                metadata.metadataMap.put(decodedKey, decodedValue);
            }

            // Written only when EEAPP lines were found, and it overrides any SUBTITLE value set in
            // the loop.
            if (subtitles.length() > 0) {
                metadata.metadataMap.put(Metadata.Item.SUBTITLE.getName(), subtitles.toString());
            }

            // The save reads from a stream opened on the source XML. Its callback refreshes the
            // pager on the UI thread if the fragment still has an activity, whatever the success
            // flag.
            SystemInfo.saveSam2(fragmant.context, new FileInputStream(sourceXmlFilePath),
                    metadata, new Listener<Boolean>() {
                        @Override
                        public void onCallback(Boolean success) {
                            if (fragmant.activity != null) {
                                fragmant.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fragmant.getViewPagerFragmentParent().refresh();
                                    }
                                });
                            }
                        }
                    });

            // True means the save was started, not that it finished.
            return true;
        } catch (UnsupportedEncodingException e) {
            CustomLog.e(TAG, e.getMessage());
        } catch (FileNotFoundException e) {
            // A missing source file leaves the URL unhandled.
            CustomLog.e(TAG, e.getMessage());
        }

        return false;
    }

    /**
     * Handles the 'samget' protocol by passing the parsed query to the listener.
     */
    protected boolean handleSamGet(URL url, WebView view, MasterFragment fragmant,
                                   CustomWebViewClient.WebViewClientListener webViewClientListener) {
        try {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(url.toString());

            for (UrlQuerySanitizer.ParameterValuePair pair : sanitizer.getParameterList()) {
                sanitizer.registerParameter(pair.mParameter, UrlQuerySanitizer.getSpaceLegal());
            }

            // Unlike sam, the second pass parses the fully decoded URL.
            sanitizer.parseUrl(URLDecoder.decode(url.toString(), "UTF-8"));

            // The listener gets the original URL plus the parsed parameters. The method reports
            // handled even when decoding failed and the listener was not called.
            webViewClientListener.onHandleProtocol(Protocol.sam_get, url, sanitizer, fragmant);

        } catch (UnsupportedEncodingException e) {
            CustomLog.e(TAG, e.getMessage());
        }

        return true;
    }


    /**
     * Returns to the home screen
     */
    protected boolean handleHome(URL url, MasterFragment fragment) {

        // The fragment's activity returns home only if it is an ActionBarActivity; the static
        // MainFragmentActivity call runs in every case.
        if (fragment.activity instanceof ActionBarActivity) {
            fragment.activity.returnToHomeScreen();
        }

        MainFragmentActivity.returnToHomeScreenStatic();

        return true;
    }

    /**
     * Passes the host to the page's setHost script
     */
    protected boolean handleHost(WebView view) {

        // Calls the page's setHost with WebUtil.HOST as a single-quoted string literal.
        String scriptToLoad = "javascript:setHost('" + WebUtil.HOST + "')";
        view.loadUrl(scriptToLoad);

        return true;
    }

    /**
     * Handles the 'zalvovo' protocol
     */
    protected boolean handleScript(URL url, WebView view, MasterFragment fragmant,
                                   CustomWebViewClient.WebViewClientListener webViewClientListener) {
        if (url == null) return false;

        try {
            String query = url.toString();
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(query);

            for (UrlQuerySanitizer.ParameterValuePair pair : sanitizer.getParameterList()) {
                sanitizer.registerParameter(pair.mParameter, UrlQuerySanitizer.getSpaceLegal());
            }

            // The second pass reads the fully decoded URL, as in samget.
            sanitizer.parseUrl(URLDecoder.decode(query, "UTF-8"));
            // if progress should be shown or not
            if (sanitizer.hasParameter("progressIndicator")) {
                String progress = sanitizer.getValue("progressIndicator");
                if ("false".equals(progress)) {
                    DialogFragment.dismissDialog(fragmant, App.getStringResource(R.string.msg_loading));
                } else {
                    fragmant.showDialog(
                            new DialogFragment.Builder(DialogFragment.Type.PROGRESS).setMessage(R.string.msg_loading));
                }
            }

            // The username is applied only when the hosting activity is a LoginActivity.
            if (sanitizer.hasParameter("setLoginUser") &&
                    fragmant.activity instanceof LoginActivity) {
                ((LoginActivity) fragmant.activity).setLoginUsername(sanitizer.getValue("setLoginUser"));
            }

            // Only a null url returns false. Decoding failures skip the listener but still report
            // handled.
            webViewClientListener.onHandleProtocol(Protocol.ZALVOVO, url, sanitizer, fragmant);

        } catch (UnsupportedEncodingException e) {
            CustomLog.e(TAG, e.getMessage());
        }
        return true;
    }

    /**
     * Starts a sync, going home or back once it has finished if the url requests it
     */
    protected boolean handleSync(URL url, WebView view, final MasterFragment fragmant) {

        // With no fragment context, no sync starts and false is returned, so handleProtocol
        // applies goBack/goHome at once.
        if (fragmant != null && fragmant.context != null) {
            SyncListener listener = null;

            // goHome is checked first, so a URL with both goHome=true and goBack=true only goes
            // home after the sync.
            if (url.toString().contains("goHome=true")) {
                listener = new SyncListenerImpl() {
                    @Override
                    public void onSyncFinished() {
                        handleHome(url, fragmant);
                    }
                };
            } else if (url.toString().contains("goBack=true")) {
                listener = new SyncListenerImpl() {
                    @Override
                    public void onSyncFinished() {
                        try {
                            // Back navigation runs on the UI thread of the root fragment's
                            // activity. canReallyGoBack is cleared before the back press, and
                            // errors are only logged.
                            final MasterFragment root = fragmant.getRootParentFragment();
                            Log.i("goBackMark", "wanna go back in here");
                            root.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (fragmant instanceof WebViewFragment) {
                                        ((WebViewFragment) fragmant).canReallyGoBack = false;
                                    }
                                    root.getMasterFragmentActivity().onBackPressed();
                                }
                            });
                        } catch (Exception exc) {
                            Log.e(TAG, exc.toString(), exc);
                        }

                    }
                };
            }
            // Without goHome or goBack, the listener stays null. SyncTask is built by reflection
            // through a (FragmentActivity, SyncListener) constructor and started at once; true
            // means started.
            SyncTask syncTask = Reflection.newInstance(fragmant.context, SyncTask.class,
                    new Class[]{FragmentActivity.class, SyncListener.class},
                    new Object[]{fragmant.activity, listener});
            syncTask.start();
            return true;
        }

        return false;
    }

    /**
     * Opens the dialer for a tel: url
     */
    protected boolean handleTel(String url, MasterFragment fragment) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in. Any failure to start it is
            // logged, and the URL is left to the web view.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            fragment.activity.startActivity(intent);
        } catch (Exception e) {
            CustomLog.e(TAG, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Loads a ticket asynchronously and passes it to the page's setAlfTicket script
     */
    protected boolean handleTicket(String url, final WebView webview, final MasterFragment fragment) {
        // Returns true at once; the ticket reaches the page later, as a quoted argument to
        // setAlfTicket, when the callback fires.
        WebUtil.getAlfTicketAsync(fragment.context, new Listener<String>() {
            @Override
            public void onCallback(String ticket) {
                webview.loadUrl("javascript:setAlfTicket('" + ticket + "')");
            }
        });

        return true;
    }

    /**
     * Nothing to do, the protocol is only consumed
     */
    protected boolean handleContact() {
        // Consumes addr URLs so the web view does not load them.
        return true;
    }

    /**
     * Passes the app name to the page's setAppName script
     */
    protected boolean handleAppName(WebView view) {
        // Calls the page's setAppName with App.getAppName() as a single-quoted literal.
        view.loadUrl("javascript:setAppName('" + App.getAppName() + "')");
        return true;
    }

    /**
     * Implemented to handle HTML mail addresses
     */
    protected boolean handleMail(String url, WebView view, MasterFragment fragment) {
        // Hands the mailto URL to an activity that views it, started from the fragment's activity.
        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        fragment.activity.startActivity(mIntent);

        return true;
    }

    /**
     * If we find a url containing goBack=true, trigger Android "back" button press
     */
    protected void goBackIfRequested(URL url, MasterFragment fragment) {
        // A plain substring test on the whole URL, so goBack=true anywhere in it, even inside
        // another value, triggers the back press.
        if (url.toString().contains("goBack=true")) {
            fragment.activity.onBackPressed();
        }
    }

    /**
     * If we find a url containing goHome=true return home, implemented for all MasterFragmentActivity children
     */
    protected void goHomeIfRequested(URL url, MasterFragment fragment) {
        if (url.toString().contains("goHome=true")) {
            // Only MasterFragmentActivity hosts return home; other activities ignore the flag.
            if (fragment.activity instanceof MasterFragmentActivity)
                fragment.activity.returnToHomeScreen();
        }
    }

    /**
     * Returns the value of the first parameter named query, using the same two-pass parse with the
     * URL fully decoded; for example, url a:b?x=1&y=2 and query y give 2. Null comes back when
     * either argument is empty, the name is absent or decoding fails.
     */
    protected String getQueryParamter(String url, String query) {
        String returnValue = null;

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(query)) {
            try {
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                sanitizer.setAllowUnregisteredParamaters(true);
                sanitizer.parseUrl(url);

                for (UrlQuerySanitizer.ParameterValuePair pair : sanitizer.getParameterList()) {
                    sanitizer.registerParameter(pair.mParameter, UrlQuerySanitizer.getSpaceLegal());
                }

                sanitizer.parseUrl(URLDecoder.decode(url, "UTF-8"));
                for (UrlQuerySanitizer.ParameterValuePair pair : sanitizer.getParameterList()) {
                    if (query.equals(pair.mParameter)) {
                        returnValue = pair.mValue;
                        break;
                    }
                }

            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return returnValue;
    }

    /**
     * Compares canonical paths, appending a separator to the base so that /root2/x is not taken as
     * inside /root; the base itself counts as inside. A null base resolves to the working
     * directory, and an I/O error answers false.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base == null ? "" : base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            CustomLog.e(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Takes the text before the first underscore in each filename and returns the largest
     * all-digit prefix plus one. So 3_a, 10_a and x_a give 11, and a list with no numbered names
     * gives 1.
     */
    protected int getHighestPrefixNumber(ArrayList<Metadata> metadatas) {
        int highest = 0;
        for (Metadata metadata : metadatas) {
            // Names with no underscore, or with an empty prefix such as _a, are skipped.
            if (metadata.filename != null && metadata.filename.contains("_")) {
                String prefix = metadata.filename.substring(0, metadata.filename.indexOf("_"));
                if (prefix != null && !"".equals(prefix)) {
                    boolean isNumeric = true;
                    for (char c : prefix.toCharArray()) {
                        if (!Character.isDigit(c)) {
                            isNumeric = false;
                            break;
                        }
                    }

                    if (isNumeric) {
                        int prefixNumeric = Integer.parseInt(prefix);
                        if (prefixNumeric > highest) {
                            highest = prefixNumeric;
                        }

                    }
                }
            }
        }

        return highest + 1;
    }
}
