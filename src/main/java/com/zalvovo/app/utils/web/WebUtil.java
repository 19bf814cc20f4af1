package com.zalvovo.app.utils.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.broadcast.NetworkStateReceiver;
import com.zalvovo.app.exceptions.AppOutOfDate;
import com.zalvovo.app.exceptions.HttpException;
import com.zalvovo.app.exceptions.NoInternetConnection;
import com.zalvovo.app.exceptions.NoValidTicket;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.listener.Listener;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.sync.Result;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.sync.SyncTask2;
import com.zalvovo.app.utils.FileExtensionFilter;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and nested types; the static fields are shared by every thread that
 * makes a request, and only the two link lists are accessed inside synchronized blocks.
 */
public class WebUtil {

    private static final String TAG = WebUtil.class.getSimpleName();
    /**
     * Filled by init from environment only when it is still null at that point, so a value
     * assigned earlier is kept; it also survives uninit, so changing environment after the first
     * URL was built needs HOST set back to null as well as uninit.
     */
    public static String HOST;

    /**
     * Derived by init from useSSL and null before the first init, so it is read through
     * getValue(Item.PROTOCOL), which runs init first.
     */
    public static String PROTOCOL;

    public static final String PROTOCOL_HTTP = "http://";

    public static final String PROTOCOL_HTTPS = "https://";

    private static final String HOST_TEST = "test.app.example";

    public static final String HOST_PRODUCTION = "www.app.example";

    private static final String HOST_DEV = "dev.app.example";

    public static final String PREFIX_SCRIPT = "/repository/service";

    /**
     * Cached result of loadCssHeader; it stays null after a failed load, so the next getCssHeader
     * call tries again.
     */
    private static String cssHeader;

    /**
     * Built once by getSslSocketFactory and reused for every HTTPS connection; if building failed
     * it stays null and each later HTTPS request retries the build.
     */
    private static SSLSocketFactory sslSocketFactory;

    /**
     * Thirty seconds in milliseconds; most calls use it as the connect timeout, while
     * callByteWebServiceForResult uses it as the read timeout instead.
     */
    private static int CONNECTION_TIMEOUT = 30000;

    /**
     * Fixed pool of eight worker threads, shared through this public field.
     */
    public static final ExecutorService pool = Executors.newFixedThreadPool(8);

    /**
     * Makes init resolve host and protocol once; uninit clears it so the next getValue resolves
     * them again.
     */
    private static boolean initialized = false;

    /**
     * Chooses the host in init when HOST is unset, and chooses which bundled certificates
     * getSslSocketFactory accepts; PROD and PRODUCTION are handled alike in both places.
     */
    public static Environment environment = Environment.DEV;

    /** Set by the configuration's ssl attribute; init() turns it on for the production and test hosts. */
    public static boolean useSSL = false;

    /**
     * Ids of links whose download is running in downloadAndSaveIfNew, accessed only under
     * synchronized on the list itself; that method removes the id on each of its return paths and
     * in a finally around the download.
     */
    private static final ArrayList<String> loadingLinks = new ArrayList<>();

    /**
     * Uses the same prefix as getScriptPrefix plus the login path; calling getValue here triggers
     * init, so the first URL built in this class fixes host and protocol.
     */
    private static String getLoginUrl() {
        return getValue(Item.PROTOCOL) + getValue(Item.HOST) + PREFIX_SCRIPT + "/api/login";
    }

    public static String getScriptPrefix() {
        return getValue(Item.PROTOCOL) + getValue(Item.HOST) + PREFIX_SCRIPT;
    }

    public static String getSyncUrl() {
        return getScriptPrefix() + "/sync/1";
    }

    public static String getPushLoginUrl() {
        return getScriptPrefix() + "/sync/1/event/login";
    }

    public static String getDeltaUrl() {
        return getScriptPrefix() + "/sync/1/delta";
    }

    public static String getMkdirUrl() {
        return getScriptPrefix() + "/sync/1/mkdir";
    }

    public static String getSyncMediaUrl() {
        return getScriptPrefix() + "/sync/1/media";
    }

    public static String getSyncMetadataUrl() {
        return getScriptPrefix() + "/sync/1/metadata";
    }

    private static String getAlfTicketUrl() {
        return getScriptPrefix() + "/api/login/ticket/";
    }

    public static String getDoctorsOfficesUrl() {
        return getScriptPrefix() + "/praxis/doctorsOffices";
    }

    private static String getUnregisterSam() {
        return getScriptPrefix() + "/praxis/unsubscribeDoctorsOffice";
    }

    public static String getIsAppUpToDateUrl() {
        return getScriptPrefix() + "/zalvovo/isAppUpToDate";
    }

    /**
     * Resolves HOST and PROTOCOL once. For example, environment TEST with HOST null sets the test
     * host, which turns useSSL on and gives the HTTPS protocol; DEV with HOST null and useSSL
     * false gives plain HTTP. useSSL is only ever raised here, never lowered.
     */
    private static void init() {
        if(!initialized) {
            // A host set by the configuration (app-properties host) wins over the environment's.
            if (HOST == null) switch (environment) {
                case DEV:
                    HOST = HOST_DEV;
                    break;
                case PROD:
                case PRODUCTION:
                    HOST = HOST_PRODUCTION;
                    break;
                case TEST:
                    HOST = HOST_TEST;
                    break;
            }
            // useSSL becomes true also when the host came from the configuration but equals the
            // production or test constant.
            useSSL = useSSL || HOST_PRODUCTION.equals(HOST) || HOST_TEST.equals(HOST);
            PROTOCOL = useSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP;
            initialized = true;
        }
    }

    /**
     * Clears only the flag; HOST, PROTOCOL and useSSL keep their values, so a later init keeps the
     * same host unless HOST was set to null.
     */
    public static void uninit() {
        initialized = false;
    }

    /**
     * Runs init before reading the field, so the first call of any URL getter resolves host and
     * protocol.
     */
    public static String getValue(Item item) {
        init();
        String value = null;
        switch (item) {
            case PROTOCOL:
                value = PROTOCOL;
                break;
            case HOST:
                value = HOST;
                break;
        }
        return value;
    }

    /**
     * Builds the HTTPS socket factory once: an empty key store of the platform's default type is
     * filled with CA certificates from raw resources, a TrustManagerFactory is initialised with
     * it, and a TLSv1.2 SSLContext uses those trust managers. Connections made through
     * getConnection therefore accept only server chains that lead to these certificates. Any
     * exception is logged and leaves the field null.
     */
    private static SSLSocketFactory getSslSocketFactory(Context context) {
        if(sslSocketFactory == null) {
            try {
                final String ks = KeyStore.getDefaultType();
                KeyStore trustStore = KeyStore.getInstance(ks);
                // Loading with a null stream and null password creates an empty store, so only the
                // certificates added below end up in it.
                trustStore.load(null, null);

                // Production environments load two certificates and every other environment one.
                int[] certificatesToLoad;
                if(WebUtil.environment == WebUtil.Environment.PROD || WebUtil.environment == WebUtil.Environment.PRODUCTION) {
                    certificatesToLoad = new int[] { R.raw.www_zalvovo_net, R.raw.new_www_zalvovo_net };
                } else {
                    certificatesToLoad = new int[] { R.raw.test_zalvovo_org };
                }

                // A certificate that failed to load comes back null and is skipped, so the store
                // can hold fewer entries; aliases are "ca_" plus the resource id, which keeps them
                // distinct per resource.
                for(int resId : certificatesToLoad) {
                    Certificate cert = loadCertificate(resId, context);
                    if(cert != null) {
                        String certName = "ca_" + resId;
                        trustStore.setCertificateEntry(certName, cert);
                    }
                }

                // Create a TrustManager that trusts the CAs in our KeyStore
                final String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                final TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(trustStore);

                // The protocol is requested by name; if the platform lacks it, getInstance throws
                // and the catch leaves sslSocketFactory null.
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, tmf.getTrustManagers(), null);

                // Create an SSLSocketFactory that uses our TrustManager
                sslSocketFactory = new NoSSLv3SocketFactory(sslContext.getSocketFactory());

            } catch (Exception e) {
                CustomLog.e(TAG, e);
            }
        }
        return sslSocketFactory;
    }

    /**
     * Parses one X.509 certificate from a raw resource; on any failure it logs and returns null,
     * and the stream is closed in finally in both cases.
     */
    private static Certificate loadCertificate(int certRes, Context context) {
        InputStream caInput = null;
        try {
            // Load the CA from a raw resource
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            caInput = context.getResources().openRawResource(certRes);
            return cf.generateCertificate(caInput);
        } catch(Exception e) {
            CustomLog.e(TAG, e);
        } finally {
            if(caInput != null) {
                try {
                    caInput.close();
                } catch(IOException e) {
                    CustomLog.e(TAG, e);
                }
            }
        }
        return null;
    }

    /**
     * Inserts the locale before every ")" in the platform's http.agent value, since String.replace
     * replaces all occurrences; returns null when the property is not set.
     */
    private static String getUserAgent() {
        String userAgent = null;
        try {
            userAgent = System.getProperty("http.agent");
            //android user agent default looks like this: Dalvik/1.6.0 (Linux; U; Android 4.2.1; ...)
            //Replace ")" with "; locale)"
            if(userAgent != null && userAgent.contains(")")) {
                userAgent = userAgent.replace(")", "; "+ getLocale() + ")");
            }
        } catch(Exception e) {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }
        return userAgent;
    }

    /** Returns the current Locale as String e.g.: "de-AT" or "fr-BE" or "en". */
    @SuppressLint("DefaultLocale")
    private static String getLocale() {
        // Compares the language with the lower-cased country: "de" and "AT" differ and give
        // "de-AT", while "fr" and "FR" match and give just "fr".
        String locale = Locale.getDefault().getLanguage();
        String regionLocale = Locale.getDefault().getCountry();
        if(!locale.equals(regionLocale.toLowerCase())) {
            locale = locale + "-" +  regionLocale;
        }
        return locale;
    }

    /**
     Returns an HttpURLConnection for the url. HTTPS connections get the app's
     SSLSocketFactory with the bundled certificates.

     @param url
     the url to get the connection
     @param context
     the context used to load the certificates and check connectivity
     @return HttpURLConnection a connection to the url or null if an
     exception is encountered
     **/
    public static HttpURLConnection getConnection(URL url,
                                                  Context context) {
        // This overload asks for the dialog variant, so the catch exists only because the
        // exception is checked; without connectivity the result is null.
        try {
            return getConnection(url, context, true);
        } catch (NoInternetConnection e) {
            CustomLog.e(TAG, "Since we're passing true for showNoServiceDialog, this Exception is never thrown");
        }
        return null;
    }

    /**
     * Returns an HttpURLConnection for the url. HTTPS connections get the app's
     * SSLSocketFactory with the bundled certificates.
     *
     * @param url the url to get the connection
     * @param context the context used to load the certificates and check connectivity
     * @param showNoServiceDialog show a dialog instead of throwing when there is no connection
     * @return HttpURLConnection a connection to the url or null if an
     * exception is encountered
     */
    private static HttpURLConnection getConnection(URL url,
                                                  Context context, boolean showNoServiceDialog) throws NoInternetConnection {
        // Returns null without opening anything when there is no connectivity, when the HTTPS
        // factory cannot be built, or when openConnection throws an IOException. openConnection
        // does not connect yet, so callers can still set the method, headers and timeouts.
        if(checkInternetConnectivity(context, showNoServiceDialog, null)) {
            try {
                // The URL scheme picks the branch; an "https" URL gets sslSocketFactory, which the
                // line below has just made sure is filled.
                if("https".equals(url.getProtocol())) {
                    if(getSslSocketFactory(context) == null) return null;
                    final HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                    c.setSSLSocketFactory(sslSocketFactory);
                    return c;
                } else {
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    return c;
                }
            } catch (IOException ex) {
                CustomLog.e(TAG, ex.getMessage(), Thread.currentThread().getStackTrace());
            }
        }
        return null;
    }

    /**
     * The URL with the ticket is built on the calling thread, so any login in getAlfTicket runs
     * there before the request is queued; the AsyncTask then sends {"samId": nodeId} as the JSON
     * body with CallWebService's default request method.
     */
    public static void callUnregisterSam(final Context context, Metadata unregisterSam, final Listener<Result> listener) {
        try {
            URL url = new URL(addAlfTicket(getUnregisterSam(), context));
            JSONObject json = new JSONObject();
            String samId = unregisterSam.nodeId;
            json.put("samId", samId);
            new CallWebService(context, url, WebService.callJsonWebServiceForResult)
                    .setJson(json)
                    .setListener(new CallWebServiceInterface() {
                        @Override
                        public void onResponse(Result result) {
                            // Success is judged by the response text containing "true"; the
                            // listener is called only in the failure branch, so a successful
                            // unregister produces no callback.
                            if(result != null && result.result instanceof String && ((String) result.result).contains("true")) {
                                CustomLog.i(TAG, "Successfully unregisted from SAM.");
                            } else {
                                String message = "Error unregistering SAM on backend.";
                                if(context instanceof MasterFragmentActivity) {
                                }
                                CustomLog.e(TAG, message);

                                if(listener != null) {
                                    listener.onCallback(result);
                                }
                            }
                        }
                    })
                    .execute();
        } catch(Exception e) {
            CustomLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns the open response stream for a 200 reply, and the caller must read and close it; any
     * other code or an IOException disconnects and returns null.
     */
    public static InputStream callWebServiceForInputStream(URL link, Context context) throws SocketTimeoutException, NoInternetConnection {
        HttpURLConnection conn = getConnection(link, context);
        if(conn != null) {
            InputStream in = null;
            try {
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestProperty("Accept-Language", getLocale());
                conn.setRequestProperty( "User-Agent", getUserAgent());
                conn.connect();
                int resCode = conn.getResponseCode();
                if(resCode == HttpURLConnection.HTTP_OK) {
                    in = conn.getInputStream();
                    return in;
                }
            } catch (IOException e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            } finally {
                // a returned stream keeps its connection: the caller reads it, closing it ends the connection
                if(conn != null && in == null) {
                    conn.disconnect();
                }
            }
        }
        return null;
    }

    /**
     * Reads a 200 body line by line and joins the lines without separators, so "a\nb" arrives as
     * "ab"; any other code gives null. IOExceptions, timeouts included, reach the caller, and the
     * connection is disconnected in every case.
     */
    public static String callWebServiceForResult(URL url, String method, Context context) throws SocketTimeoutException, IOException, NoInternetConnection {
        String result = null;
        HttpURLConnection conn = getConnection(url, context);
        if(conn != null) {
            try {
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod(method);
                conn.setRequestProperty("Accept-Language", getLocale());
                conn.setRequestProperty("User-Agent", getUserAgent());
                conn.connect();
                BufferedReader bufferedReader;
                int resCode = conn.getResponseCode();
                if(resCode == HttpURLConnection.HTTP_OK) {
                    bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        builder.append(line);
                    }
                    result = builder.toString();
                }
            } finally {
                if(conn != null) {
                    conn.disconnect();
                }
            }
        }
        return result;
    }

    /**
     * Downloads a file only if it changed since ifModifiedSince (milliseconds), buffering the
     * whole body in memory before building the Response. A non-200 reply such as 304 and logged
     * IOExceptions yield null, while a timeout is rethrown.
     */
    private static Response callWebServiceForResultWithResponseHeaders(URL url, Context context, String method, long ifModifiedSince) throws SocketTimeoutException, NoInternetConnection {
        HttpURLConnection conn = getConnection(url, context);
        if(conn != null) {
            ByteArrayOutputStream baos = null;
            try {

                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod(method);
                conn.setIfModifiedSince(ifModifiedSince);
                conn.setRequestProperty("Accept-Language", getLocale());
                conn.setRequestProperty("User-Agent", getUserAgent());
                conn.connect();
                int resCode = conn.getResponseCode();
                if(resCode == HttpURLConnection.HTTP_OK) {
                    String contentDisposition = conn.getHeaderField("Content-Disposition");
                    // The filename is cut from Content-Disposition on the assumption that the
                    // value starts with filename=" : for filename="report.pdf" the start index is
                    // 10 and the last quote is at 20, so substring gives report.pdf.
                    int indexFrom = "filename=\"".length();
                    int indexTo = contentDisposition.lastIndexOf("\"");
                    String filename = contentDisposition.substring(indexFrom, indexTo);
                    baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int count;
                    // Copies the body in chunks of up to 1024 bytes until read returns -1.
                    while ((count = conn.getInputStream().read(buffer)) != -1) {
                        baos.write(buffer, 0, count);
                    }
                    return new Response(baos.toByteArray(), filename);
                }
            } catch(SocketTimeoutException e) {
                throw e;
            } catch(IOException e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            } finally {
                if(conn != null) {
                    conn.disconnect();
                }
                if(baos != null) {
                    try {
                        baos.close();
                    } catch(IOException e) {
                        CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Connects with the default GET and builds a Status from the connection's URL string; timeouts
     * are rethrown and other IOExceptions give null.
     */
    private static Status callWebServiceForStatus(URL link, Context context) throws SocketTimeoutException, NoInternetConnection {
        HttpURLConnection conn = getConnection(link, context);
        if(conn != null) {
            try {
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestProperty("Accept-Language", getLocale());
                conn.setRequestProperty("User-Agent", getUserAgent());
                conn.connect();
                int resCode = conn.getResponseCode();
                String url = conn.getURL().toString();
                if(url != null) {
                    return new Status(null, url);
                }
                if(resCode == HttpURLConnection.HTTP_OK) {
                    return new Status(null, url);
                }
            } catch(SocketTimeoutException e) {
                throw e;
            } catch(IOException e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            } finally {
                if(conn != null) {
                    conn.disconnect();
                }
            }
        }
        return null;
    }

    /**
     * Reports whether the request got a 200 reply; missing connectivity and every exception after
     * the connection opened turn into false, the exceptions after being logged.
     */
    public static boolean callWebService(URL link, Context context,  String method) throws NoInternetConnection {
        boolean success = false;
        HttpURLConnection conn = getConnection(link, context);
        if(conn != null) {
            try {
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod(method);
                conn.setRequestProperty("Accept-Language", getLocale());
                conn.setRequestProperty("User-Agent", getUserAgent());
                conn.connect();
                int resCode = conn.getResponseCode();
                if(resCode == HttpURLConnection.HTTP_OK) {
                    success = true;
                } else {
                    success = false;
                }
            } catch(MalformedURLException e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                success = false;
            } catch(Exception e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                success = false;
            } finally {
                if(conn != null) {
                    conn.disconnect();
                }
            }
        }
        return success;
    }

    /**
     * Behaves like the overload with the link first, except that the method is set before the
     * timeout and the signature declares no checked exception.
     */
    public static boolean callWebService(Context context, URL link, String method) {
        boolean success = false;
        HttpURLConnection conn = getConnection(link, context);
        if(conn != null) {
            try {
                conn.setRequestMethod(method);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestProperty("Accept-Language", getLocale());
                conn.setRequestProperty("User-Agent", getUserAgent());
                conn.connect();
                int resCode = conn.getResponseCode();
                if(resCode == HttpURLConnection.HTTP_OK) {
                    success = true;
                } else {
                    success = false;
                }
            } catch(MalformedURLException e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                success = false;
            } catch(Exception e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                success = false;
            } finally {
                if(conn != null) {
                    conn.disconnect();
                }
            }
        }
        return success;
    }

    /**
     * Sends the bytes with a JSON content type; the reply and error rules are those of
     * callByteWebServiceForResult.
     */
    public static String callJsonWebServiceForResult(URL url, byte[] postData, String requestMethod, Context context) throws IOException, NoInternetConnection, HttpException {
        return callByteWebServiceForResult(url, postData, "application/json", requestMethod, context);
    }

    /**
     * Sends postData with the given method and returns the joined lines of a 200 body. A null
     * postData or method returns null without any request; a non-200 reply is logged and thrown as
     * HttpException, which is built from the still open connection before finally disconnects it.
     */
    public static String callByteWebServiceForResult(URL link, byte[] postData, String contentType, String method, Context context) throws IOException, HttpException {
        String result = null;
        if(postData != null && method != null) {
            HttpURLConnection conn = getConnection(link, context);
            if(conn != null) {
                try {
                    // The method and headers have to be set before getOutputStream or connect,
                    // because HttpURLConnection rejects such changes once it is connected.
                    conn.setRequestMethod(method);
                    conn.setReadTimeout(CONNECTION_TIMEOUT);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Accept-Language", getLocale());
                    conn.setRequestProperty("User-Agent", getUserAgent());
                    if(contentType != null) {
                        conn.setRequestProperty("Content-Type", contentType);
                    }

                    //for Put, Post, you need an output stream
                    if(!RequestMethod.DELETE.name().equals(method)) {
                        // getOutputStream connects on its own, so only the DELETE branch calls
                        // connect; with DELETE the postData is not sent, even though it must be
                        // non-null to get here.
                        conn.setDoOutput(true);
                        OutputStream os = conn.getOutputStream();
                        os.write(postData);
                        os.flush();
                        os.close();
                    } else {
                        conn.connect();
                    }

                    // Workaround for android version under 2.2
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                        // Sets the process-wide keep-alive property, which affects all later
                        // connections, and does so only below Froyo.
                        System.setProperty("http.keepAlive", "false");
                    }

                    int resCode = conn.getResponseCode();
                    if(resCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder builder = new StringBuilder();
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            builder.append(line);
                        }
                        result = builder.toString();
                    } else {
                        CustomLog.e(TAG, "Call: " + link + "\nResponseCode: " + resCode);
                        throw new HttpException(conn);
                    }
                } finally {
                    if(conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Uses the variant with the dialog flag set; returns true only for a 200 reply.
     */
    public static boolean callJsonWebService(URL url, byte[] postData, String requestMethod, Context context) throws NoInternetConnection {
        return callJsonWebService(url, postData, requestMethod, context, true);
    }

    /**
     * Sends postData as the JSON body; a non-200 reply is logged with the response message, and
     * every exception is logged, both ending in false.
     */
    private static boolean callJsonWebService(URL url, byte[] postData, String requestMethod, Context context, boolean showNoServiceDialog) throws NoInternetConnection {
        if (postData != null && requestMethod != null) {
            HttpURLConnection conn = getConnection(url, context);
            if(conn != null) {
                try {
                    conn.setRequestMethod(requestMethod);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Accept-Language", getLocale());
                    conn.setRequestProperty("User-Agent", getUserAgent());
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream os = conn.getOutputStream();
                    os.write(postData);
                    os.flush();
                    os.close();
                    final int responseCode = conn.getResponseCode();
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        CustomLog.i(TAG, "Successfully called: " + url);
                        return true;
                    } else {
                        CustomLog.i(TAG, "Called: " + url + " failed.\n" + conn.getResponseMessage());
                    }
                } catch(Exception e) {
                    CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                } finally {
                    if(conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }
        return false;
    }

    /** Retrieves the AlfTicket in the background (see {@link #getAlfTicket(Context)}),
     * so the main thread is not blocked.
     * @param context
     *            An application context.
     * @param listener
     *            Called on the main thread with the AlfTicket, or with null if it could not be retrieved.
     */
    public static void getAlfTicketAsync(final Context context, final Listener<String> listener) {
        // Runs getAlfTicket on the AsyncTask background thread; each checked exception it declares
        // is printed and becomes a null ticket, which onPostExecute passes to the listener on the
        // main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return WebUtil.getAlfTicket(context);
                } catch(IOException e) {
                    e.printStackTrace();
                } catch(NoValidTicket e) {
                    e.printStackTrace();
                } catch (NoInternetConnection e) {
                    e.printStackTrace();
                } catch (HttpException e) {
                    e.printStackTrace();
                } catch (AppOutOfDate e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String alfTicket) {
                if(listener != null) {
                    listener.onCallback(alfTicket);
                }
            }
        }.execute();
    }

    /** Retrieve AlfTicket. If no valid AlfTicket is stored it logs in at the remote service
     * and stores the new AlfTicket.
     * Executes the process on the calling thread.
     * @param context
     *            An application context.
     * @return the alfTicket
     * @throws AppOutOfDate
     */
    public static String getAlfTicket(Context context) throws IOException, NoValidTicket, NoInternetConnection, HttpException, AppOutOfDate {
        // isTicketValid makes a network request to the ticket endpoint, so this method blocks and
        // must not run on the main thread, where Android rejects network access.
        String alfTicket = AccountUtil.getExpirationCheckedAlfTicket(context);
        boolean validTicket = isTicketValid(alfTicket, context);
        // A null ticket also fails isTicketValid, so either condition leads to a fresh login.
        if(alfTicket == null || !validTicket) {
            try {
                URL url = new URL(getLoginUrl());
                JSONObject j = new JSONObject();
                String username = AccountUtil.getCredential(AccountUtil.Credential.USERNAME);
                j.put("username", username);
                String password = AccountUtil.getCredential(AccountUtil.Credential.PASSWORD);
                j.put( "password", password);
                // The login body is {"username": ..., "password": ...} from the stored
                // credentials, encoded with the platform default charset; a non-200 reply throws
                // HttpException out of this method.
                byte[] postData = j.toString().getBytes();
                String requestMethod = RequestMethod.POST.name();
                String result = callJsonWebServiceForResult(url, postData, requestMethod, context);
                // A reply without a parsable ticket ends in NoValidTicket, and only a ticket that
                // also passes the version check is stored, so the next call can reuse it.
                alfTicket = extractTicket(result);
                if(alfTicket == null) {
                    throw new NoValidTicket("alfTicket is null");
                } else {
                    if(!isAppVersionUpToDate(context, alfTicket)) {
                        throw new AppOutOfDate("Server script isAppVersionUpToDate replies false");
                    }
                    AccountUtil.putCredential(AccountUtil.Credential.ALF_TICKET, alfTicket);
                }
            } catch (JSONException e) {
                // On a JSONException or MalformedURLException the method goes on and returns the
                // ticket read at the start, which did not pass validation.
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            } catch (MalformedURLException e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
        }
        return alfTicket;
    }

    /**
     * Expects the login reply to carry "data" holding a "ticket" field, e.g.
     * {"data":{"ticket":"abc"}} gives "abc"; getString turns a nested object into text, which is
     * then parsed again. Null input, missing keys or unparsable JSON give null.
     */
    private static String extractTicket(String jsonString) {
        if(jsonString != null) {
            try {
                JSONObject jResult = new JSONObject(jsonString);
                if(jResult != null && jResult.has("data")) {
                    JSONObject jData = new JSONObject(jResult.getString("data"));
                    if(jData != null && jData.has("ticket")) {
                        return jData.getString("ticket");
                    }
                }
            } catch (JSONException e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
        }
        return null;
    }

    /** The version check is disabled; the App is always reported as up to date.
     * @return always true.
     */
    public static boolean isAppVersionUpToDate(final Context context, String alfTicket) {
        return true;
    }

    /**
     * Asks the server whether the ticket is still accepted by a GET with the ticket both in the
     * path and as alf_ticket, e.g. ".../api/login/ticket/abc?alf_ticket=abc", where a 200 reply
     * means valid. An empty or null ticket is invalid without any request.
     */
    private static boolean isTicketValid(String alfTicket, Context context) throws NoInternetConnection {
        boolean validTicket = false;
        if(TextUtils.isEmpty(alfTicket)) {
            validTicket = false;
        } else {
            try {
                String urlString = getAlfTicketUrl() + alfTicket;
                URL url = new URL(addAlfTicket(urlString, alfTicket));
                boolean success = callWebService(url, context, RequestMethod.GET.name());
                if(success) {
                    validTicket = true;
                } else {
                    validTicket = false;
                }
            } catch(MalformedURLException e) {
                validTicket = false;
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            } catch(IOException e) {
                validTicket = false;
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
        }
        return validTicket;
    }

    /**
     * Fetches the ticket on the calling thread, renewing it if needed, before appending it, so
     * this carries getAlfTicket's blocking network calls and exceptions.
     */
    public static String addAlfTicket(String url, Context context) throws IOException, NoValidTicket, NoInternetConnection, HttpException, AppOutOfDate {
        return addAlfTicket(url, WebUtil.getAlfTicket(context));
    }

    /**
     * Joins with "&" when the link already has a query and with "?" otherwise: "x/delta" becomes
     * "x/delta?alf_ticket=abc" and "x/delta?a=1" becomes "x/delta?a=1&alf_ticket=abc". An empty or
     * null link is logged and gives null.
     */
    public static String addAlfTicket(String link, String alfTicket) throws IOException {
        if(TextUtils.isEmpty(link)) {
            CustomLog.e(TAG, "Unable to append alfTicket");
            return null;
        }
        if(link.contains("?")) {
            link += "&alf_ticket=";
        } else {
            link += "?alf_ticket=";
        }
        link += alfTicket;
        return link;
    }

    /**
     * Dialog variant: returns true when a network is available or connecting, and otherwise false
     * after trying to show the dialog.
     */
    public static boolean checkInternetConnectivity(Context context) {
        try {
            return checkInternetConnectivity(context, true, null);
        } catch (NoInternetConnection e) {
            CustomLog.e(TAG, "Since we're passing true for showNoServiceDialog, this Exception is never thrown");
        }
        return false;
    }

    /**
     * Returns true when the active network is available or is connected or connecting. Without
     * such a network it throws NoInternetConnection if showNoServiceDialog is false, and otherwise
     * shows an alert on a MasterFragmentActivity and returns false. A null context returns false
     * without checking.
     */
    public static boolean checkInternetConnectivity(Context context, boolean showNoServiceDialog, AsyncTask<Void, Void, Void> asyncTask) throws NoInternetConnection {
        if(context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean activeNetworkAvailable = false;
            boolean isConnectedOrConnecting = false;
            if(cm.getActiveNetworkInfo() != null) {
                activeNetworkAvailable = cm.getActiveNetworkInfo().isAvailable();
                isConnectedOrConnecting = cm.getActiveNetworkInfo().isConnectedOrConnecting();
            }
            // Both flags start false, so having no active network at all also takes this branch.
            if(!activeNetworkAvailable && !isConnectedOrConnecting) {
                if(!showNoServiceDialog) {
                    throw new NoInternetConnection("No internet connection");
                }
                if(context instanceof MasterFragmentActivity) {
                    // dialog on no internet access
                    DialogFragment dialog = new DialogFragment.Builder(DialogFragment.Type.ALERT)
                            .setTitle(R.string.msg_information)
                            .setMessage(R.string.msg_noInternetConnection)
                            .setListener(new DialogFragment.DialogListenerImpl() {

                                @Override
                                public void onCancelOrDismiss() {
                                }

                                @Override
                                public void onAccept() {
                                    // On accept the dialog turns Wi-Fi on, then tries to turn
                                    // mobile data on through a hidden ConnectivityManager method
                                    // found by reflection; if that method is missing or refused,
                                    // the exception is only logged.
                                    WifiManager wifiManager = (WifiManager) ((FragmentActivity) context).getSystemService(Context.WIFI_SERVICE);
                                    wifiManager.setWifiEnabled(true);

                                    try {
                                        ConnectivityManager conman = (ConnectivityManager) ((FragmentActivity) context).getSystemService(Context.CONNECTIVITY_SERVICE);
                                        Method setMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                                        setMobileDataEnabledMethod.setAccessible(true);

                                        setMobileDataEnabledMethod.invoke(conman, true);
                                    } catch (Exception e) {
                                        CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                                    }

                                    // A null task leaves NetworkStateReceiver untouched.
                                    if(asyncTask != null) {
                                        NetworkStateReceiver.setSyncTask(asyncTask);
                                    }
                                }
                            })
                            .setPositiveButtonLabel(R.string.msg_enable)
                            .build();
                    dialog.show((MasterFragmentActivity) context);
                } else {
                    CustomLog.e(TAG, "Can't show Dialog. Context not instance of FragmentActivity");
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the raw default CSS once and caches it for all later calls, whichever activity they
     * pass.
     */
    public static String getCssHeader(Activity acitivty) {
        if(cssHeader == null) {
            cssHeader = loadCssHeader(acitivty);
        }
        return cssHeader;
    }

    /**
     * Returns null both for null input and for text that is not a JSON object, logging the parse
     * error.
     */
    public static JSONObject getJSONObject(String stream) {
        JSONObject json = null;
        if(stream != null) {
            try {
                json = new JSONObject(stream);
            } catch (JSONException e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
        }
        return json;
    }

    /**
     * Joins the resource's lines without separators and returns null after logging an IOException.
     */
    private static String loadCssHeader(Activity acitivty) {
        InputStream is = null;
        try {
            is = acitivty.getResources().openRawResource(R.raw.default_css);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));

            StringBuilder builder = new StringBuilder();
            String line;
            while((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch(IOException e) {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }
        return null;
    }

    /** URL-encodes the words of path segments that contain spaces and replaces the remaining spaces with %20. */
    public static String encode(String stringToEncode) {
        // Example: "my dir/a&b c.txt" splits into "my dir" and "a&b c.txt"; each word of a segment
        // with a space goes through URLEncoder, giving "my dir/a%26b c.txt", and the final
        // replaceAll makes it "my%20dir/a%26b%20c.txt". Segments without spaces, and strings
        // without "/", are not URL-encoded at all.
        try {
            if(stringToEncode.contains("/")) {
                String[] segments = stringToEncode.split("/");
                StringBuilder builder = new StringBuilder();
                for(int i = 0; i < segments.length; i++) {
                    if(segments[i].contains(" ")) {
                        String[] words = segments[i].split(" ");
                        for(int j = 0; j < words.length; j++) {
                            builder.append(URLEncoder.encode(words[j], "UTF-8"));
                            if(j < words.length - 1) {
                                builder.append(" ");
                            }
                        }
                    } else {
                        builder.append(segments[i]);
                    }
                    if(i < segments.length - 1) {
                        builder.append("/");
                    }
                }
                stringToEncode = builder.toString();
            }
        } catch(UnsupportedEncodingException e) {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }
        return stringToEncode.replaceAll(" ", "%20");
    }

    /**
     * Result of a download: the body bytes and the filename taken from Content-Disposition.
     */
    private static class Response {
        private String filename;
        private byte[] bytes;

        private Response(byte[] bytes, String filename) {
            this.bytes = bytes;
            this.filename = filename;
        }
    }

    /**
     * Each constant selects one branch of CallWebService.doInBackground; updateMetadata sends
     * every Metadata passed to execute.
     */
    public enum WebService {
        callJsonWebService,
        callJsonWebServiceForResult,
        callWebService,
        callWebServiceForInputStream,
        callWebServiceForResult,
        callWebServiceForStatus,
        updateMetadata
    }

    /**
     * Runs one of the blocking calls on an AsyncTask thread; configure it with the chained
     * setters, then call execute, passing Metadata items only for updateMetadata. Failures reach
     * the listener as a null Result after a server-error toast, or, for an outdated app, as a
     * Result holding null.
     */
    public static class CallWebService extends AsyncTask<Metadata, Result, Result> {
        private Context context;
        private WebService webScript;
        private URL url;
        private byte[] json;
        /**
         * Used when setRequestMethod is never called or is given null.
         */
        private String requestMethod = RequestMethod.GET.name();
        private CallWebServiceInterface listener;
        /**
         * On by default, so doInBackground appends the current ticket to url; callers whose URL
         * already carries one can turn it off.
         */
        private boolean appendAlfTicket = true;
        /**
         * Extra entries added to the Result of the callWebService branch and of no other branch.
         */
        private Map<String, String> properties;

        public CallWebService(Context context, URL url, WebService webScript) {
            this.context = context;
            this.url = url;
            this.webScript = webScript;
        }

        public CallWebService setListener(CallWebServiceInterface listener) {
            this.listener = listener;
            return this;
        }

        public CallWebService setRequestMethod(RequestMethod requestMethod) {
            if(requestMethod != null) {
                this.requestMethod = requestMethod.name();
            }
            return this;
        }

        public CallWebService appendAlfTicket(boolean appendAlfTicket) {
            this.appendAlfTicket = appendAlfTicket;
            return this;
        }

        /**
         * @see com.zalvovo.app.utils.web.WebUtil.CallWebService#properties
         */
        public CallWebService setProperties(Map<String, String> properties) {
            this.properties = properties;
            return this;
        }

        /**
         * @see com.zalvovo.app.utils.web.WebUtil.CallWebService#json
         */
        public CallWebService setJson(byte[] json) {
            this.json = json;
            return this;
        }

        /**
         * @see com.zalvovo.app.utils.web.WebUtil.CallWebService#json
         */
        public CallWebService setJson(JSONObject jsonObject) {
            // A null object leaves any earlier json unchanged; the text is encoded with the
            // platform default charset.
            if(jsonObject != null) {
                String s = jsonObject.toString();
                if(s != null) {
                    this.json = s.getBytes();
                }
            }
            return this;
        }

        /**
         * Returns null for any other context, and the toasts in doInBackground then receive null
         * as their activity.
         */
        private MasterFragmentActivity getActivity() {
            return (context instanceof MasterFragmentActivity) ? ((MasterFragmentActivity) context) : null;
        }

        @Override
        protected Result doInBackground(Metadata... params) {
            // Cancellation is checked once, before any network work; a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so the listener is not reached then.
            if(isCancelled()) return new Result(null);
            Result result = null;
            try {
                // Rebuilds url in place with the ticket, so a login can happen here; it runs
                // before the switch so that every branch gets the authenticated URL.
                if(appendAlfTicket) {
                    url = new URL(addAlfTicket(url.toExternalForm(), context));
                }
                switch(webScript) {
                    case callJsonWebServiceForResult:
                        return new Result(callJsonWebServiceForResult(url, json, requestMethod, context));
                    case callJsonWebService:
                        return new Result(callJsonWebService(url, json, requestMethod, context));
                    case callWebService:
                        // The result carries the final URL under "url" plus the optional
                        // properties.
                        return new Result(callWebService(url, context, requestMethod)).add("url", url.toString()).add(properties);
                    case updateMetadata:
                        // Collects one Result per item; an item is sent only when json was set,
                        // although the body posted is the item's own toJson text rather than json.
                        // Errors for an item are logged and that item is skipped, so the list can
                        // be shorter than params.
                        Result res = new Result(new ArrayList<Result>());
                        for(Metadata metadata : params) {
                            String json = metadata.toJson().toString();
                            if(this.json != null) {
                                try {
                                    // After the ticket was appended url already has a query, so
                                    // "&id=" is chosen then; the node id and a ticket fetched
                                    // again are added to it.
                                    URL itemUrl = new URL(url.toString() + (url.getQuery() == null ? "?id=" : "&id=") + metadata.getMetadataValue(Metadata.Item.NODE_ID) + "&alf_ticket=" + WebUtil.getAlfTicket(context));
                                    res.results.add(new Result(callJsonWebServiceForResult(itemUrl, json.getBytes(), requestMethod, context)));
                                }catch (MalformedURLException e) {
                                    CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                                } catch (Exception e) {
                                    CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                                }
                            }
                        }
                        return res;
                    case callWebServiceForResult:
                        return new Result(callWebServiceForResult(url, requestMethod, context));
                    case callWebServiceForInputStream:
                        return new Result(callWebServiceForInputStream(url, context));
                    case callWebServiceForStatus:
                        return new Result(WebUtil.callWebServiceForStatus(url, context));
                }
            } catch(HttpException e) {
                // HTTP and connectivity failures only log; execution falls to the end and returns
                // null, which onPostExecute answers with the server-error toast.
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            } catch(NoInternetConnection e) {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            } catch(MalformedURLException e) {
                CustomLog.e(TAG, "Unable to connect to the remote service.\n" + e.getMessage(), Thread.currentThread().getStackTrace());
                // URL, ticket, timeout and other IO failures log, show the connection-error toast
                // and likewise end in null.
                MasterFragmentActivity.makeToast(App.getStringResource(R.string.msg_connectionError), Toast.LENGTH_SHORT, getActivity());
            } catch (NoValidTicket e) {
                CustomLog.e(TAG, "Unable to connect to the remote service.\n" + e.getMessage(), Thread.currentThread().getStackTrace());
                MasterFragmentActivity.makeToast(App.getStringResource(R.string.msg_connectionError), Toast.LENGTH_SHORT, getActivity());
            } catch (SocketTimeoutException e) {
                CustomLog.e(TAG, "Unable to connect to the remote service.\n" + e.getMessage(), Thread.currentThread().getStackTrace());
                MasterFragmentActivity.makeToast(App.getStringResource(R.string.msg_connectionError), Toast.LENGTH_SHORT, getActivity());
            } catch (IOException e) {
                CustomLog.e(TAG, "Unable to connect to the remote service.\n" + e.getMessage(), Thread.currentThread().getStackTrace());
                MasterFragmentActivity.makeToast(App.getStringResource(R.string.msg_connectionError), Toast.LENGTH_SHORT, getActivity());
            } catch (AppOutOfDate e) {
                CustomLog.e(TAG, "App out of date.\n" + e.getMessage(), Thread.currentThread().getStackTrace());
                // Returns a non-null Result so onPostExecute shows no server-error toast for an
                // outdated app.
                return new Result(null);
            }
            // Still null here, because every switch branch returns and this point is reached only
            // after a caught exception.
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            // Runs on the main thread; a null result shows the long server-error toast and is
            // still passed to the listener, which must handle null.
            if(result == null) {
                if(context != null) {
                    Toast.makeText(context, App.getStringResource(R.string.msg_serverError), Toast.LENGTH_LONG).show();
                }
            }
            if(listener != null) {
                listener.onResponse(result);
            }
        }
    }

    /**
     * Callback for CallWebService; onResponse can receive null as described there.
     */
    public interface CallWebServiceInterface {
        void onResponse(Result result);
    }

    public interface SyncMetadataInterface {
        void onSyncMetadataFinished(ArrayList<SyncTask.Item> items, boolean result);
    }

    public interface SyncMetadataInterface2 {
        void onSyncMetadataFinished(ArrayList<SyncTask2.Item> items, boolean result);
    }

    /**
     * PROD and PRODUCTION are interchangeable in init and getSslSocketFactory.
     */
    public enum Environment {
        DEV,
        PROD,
        PRODUCTION,
        TEST
    }

    /**
     * Ids downloaded by downloadAndSaveIfNew; an id listed here makes a later call for an existing
     * local file return "loadedInThisSyncAlready" without a request. Accessed under synchronized
     * on the list.
     */
    public static final ArrayList<String> loadedInThisSync = new ArrayList<>();

    /**
     * Maps the server's type names to local file kinds; each name is stored with a fixed prefix in
     * braces, and getType compares against that prefixed form.
     */
    public enum DataType {
        CSS("relatedstyles"),
        JS("relatedscripts"),
        HTML("relatedhtml"),
        IMAGE("relatedmedia"),
        AUDIO("audio"),
        VIDEO("video"),
        SAM_ICON("samIcon"),
        INBOX_ICON("inboxIcon"),
        TAB_ICONS("tabIcons");

        private String type;

        DataType(String type) {
            this.type = "{http://www.zalvovo.net/model/1.0}" + type;
        }

        public String getName() {
            return type;
        }

        /**
         * Looks for an exact match of the prefixed name; an unknown or null name falls back to
         * IMAGE.
         */
        public static DataType getType(String name) {
            for (DataType type : values()) {
                if(type.getName().equals(name)) {
                    return type;
                }
            }
            return IMAGE;
        }
    }

    public enum Item {
        PROTOCOL, HOST
    }

    /**
     * The name() of these constants is passed as the HTTP method string.
     */
    public enum RequestMethod {
        GET, POST, DELETE
    }

    /**
     * Downloads one linked file unless it is already loading, was fetched in this sync, or the
     * local copy is not older than link.modified. Returns a status string: "no item", "no link",
     * "alreadyLoading", "loadedInThisSyncAlready", "alreadyExisting", "error" or "loaded";
     * exceptions from getAlfTicket propagate instead.
     */
    public static String downloadAndSaveIfNew(Metadata.Link link, Context context) throws IOException, NoValidTicket,
            NoInternetConnection, HttpException, AppOutOfDate {
        String returnValue = null;
        if(link == null) {
            returnValue = "no item";
        } else {
            if(link.link == null) {
                returnValue = "no link";
            } else {
                String linkId;
                // Checking and adding under one lock makes the test and the registration a single
                // step, so two threads asking for the same id do not both download it.
                synchronized(loadingLinks) {
                    for(String loadingLinkId : loadingLinks) {
                        if(loadingLinkId.equals(link.id)) {
                            return "alreadyLoading";
                        }
                    }
                    linkId = link.id;
                    loadingLinks.add(linkId);
                }

                // check if file exists and different
                long lastModified = 0;
                File file = null;
                // The extension comes from link.name; a null id or extension makes fileExists
                // return null, which counts as no local file.
                file = fileExists(link.id, FileExtensionFilter.getExtensionFromFile(link.name));
                if(file != null) {
                    returnValue = null;
                    // Reached only when a local file exists; an id already downloaded in this sync
                    // is reported before the date check runs.
                    synchronized(loadedInThisSync) {

                        for(String loadedInThisSyncLink : loadedInThisSync) {
                            if(loadedInThisSyncLink.equals(link.id)) {
                                returnValue = "loadedInThisSyncAlready";
                            }
                        }
                    }
                    // The file time is also sent as If-Modified-Since below; it stays 0 when no
                    // file was found.
                    lastModified = file.lastModified();
                    if(returnValue == null && isFileUpToDate(link, lastModified)) {
                        returnValue = "alreadyExisting";
                    }
                    if(returnValue != null) {
                        synchronized(loadingLinks) {
                            loadingLinks.remove(linkId);
                            return returnValue;
                        }
                    }
                }

                // retrieve and save the changed file
                try {
                    // link.link is appended to the sync URL unchanged and the ticket is joined
                    // with "&", so link.link has to begin the query itself; getAlfTicket may log
                    // in here.
                    URL url = new URL(getSyncUrl() + link.link + "&alf_ticket=" + getAlfTicket(context));
                    Response response = callWebServiceForResultWithResponseHeaders(url, context, RequestMethod.GET.name(), lastModified);
                    if(response != null) {
                        String path = null;
                        // Picks the folder by link.type; the four image and icon types share the
                        // image folder.
                        switch(link.type) {
                            case CSS:
                                path = SystemInfo.getCssFolderName();
                                break;
                            case JS:
                                path = SystemInfo.getJsFolderName();
                                break;
                            case HTML:
                                path = SystemInfo.getHtmlFolderName();
                                break;
                            case IMAGE:
                            case INBOX_ICON:
                            case TAB_ICONS:
                            case SAM_ICON:
                                path = SystemInfo.getImageFolderName();
                                break;
                            case AUDIO:
                                path = SystemInfo.getAudioFolderName();
                                break;
                            case VIDEO:
                                path = SystemInfo.getVideoFolderName();
                                break;
                        }
                        // The id is recorded before saving, so a save that throws still counts as
                        // loaded for this sync.
                        synchronized(loadedInThisSync) {
                            loadedInThisSync.add(linkId);
                        }
                        // The saved name is the node id plus the extension of the server's
                        // filename, e.g. id N and report.pdf give N.pdf in that folder.
                        FileUtils.saveFile(path + "/" + link.id + "." + FileExtensionFilter.getExtensionFromFile(response.filename), response.bytes);
                    }
                } catch(MalformedURLException e) {
                    CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                    // A bad URL or a timeout gives "error"; the finally below then removes the id
                    // again, which changes nothing because it is already gone.
                    synchronized(loadingLinks) {
                        loadingLinks.remove(linkId);
                        return "error";
                    }
                } catch (SocketTimeoutException e) {
                    CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
                    synchronized(loadingLinks) {
                        loadingLinks.remove(linkId);
                        return "error";
                    }
                } finally {
                    // also when the ticket, the download or the saving throws: a later call loads the link again
                    synchronized(loadingLinks) {
                        loadingLinks.remove(linkId);
                    }
                }
                // Reached whenever no exception left the try, including when the server sent no
                // new body, so "loaded" is returned in that case too.
                synchronized(loadingLinks) {
                    loadingLinks.remove(linkId);
                    returnValue = "loaded";
                }
            }
        }
        return returnValue;
    }

    /**
     * True only for a non-empty id with a known modified time that is not later than the local
     * file's: modified 1000 ms against a file time of 2000 ms counts as up to date, 3000 against
     * 2000 does not.
     */
    private static boolean isFileUpToDate(Metadata.Link link, long modificationTime) {
        // compare last modification date
        boolean isUpToDate = false;
        if(link!= null) {
            if(TextUtils.isEmpty(link.id)) {
            } else if(link.modified == null) {
            } else {
                if(link.modified.getTime() <= modificationTime) {
                    CustomLog.i(TAG, "File: " + link.id + " already saved.");
                    isUpToDate = true;
                }
            }
        }
        return isUpToDate;
    }

    /**
     * Looks for nodeId.extension under the media root in the folders audio, image, video, css and
     * js, in that order, and returns the first file that exists, else null.
     */
    private static File fileExists(String nodeId, String extension) {
        if(nodeId == null) {
            CustomLog.e(TAG, "nodeId is null.", Thread.currentThread().getStackTrace());
            return null;
        }
        if(extension == null) {
            CustomLog.e(TAG, "extension is null.", Thread.currentThread().getStackTrace());
            return null;
        }
        String[] fileTypeFolders = { "audio", "image", "video", "css", "js" };
        String fileName;
        File file;
        String mediarootUrl = SystemInfo.getRootUrl();
        for(String fileFolder : fileTypeFolders) {
            fileName = mediarootUrl + File.separator + fileFolder + File.separator + nodeId + "." + extension;
            file = new File(fileName);
            if(file.exists()) {
                return file;
            }
        }
        return null;
    }
}
