/*
 * Builds file-system paths under the app's data root, caching the root string on first use.
 * Several getters create their folder or file the first time they are asked for it. It also wipes
 * app data while sparing the terms folder and one preference key. Downloaded content is saved only
 * when its path resolves inside the root. A few helpers write PNGs and a log file to external
 * storage.
 */
package com.zalvovo.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.SplashScreen;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.listener.Listener;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.util.Map;

public class SystemInfo {

    public final static String SHARED_PREFERENCES = "sharedPreferences";
    private static final String TAG = SystemInfo.class.getSimpleName();
    /**
     * Evaluated at class load and needs App.getInstance() to be usable by then. Example: "/data/"
     * plus the package name.
     */
    private static final String ROOT_DIRECTORY = "/data/" + App.getInstance().getPackageName();
    private static final String ARCHIVE_SUBFOLDER = "/archive";
    private static final String ARCHIVE_MORE = "/more";
    private static final String TERMS_AND_CONDITIONS_SUBFOLDER = "/termsAndConditions";
    private static final String ACCOUNT_SUBFOLDER = "/account";
    private static final String LANGUAGES_SUBFOLDER = "/languages";

    private static final String CSS_SUBFOLDER = "/style";
    private static final String HTML_SUBFOLDER = "/html";
    private static final String JS_SUBFOLDER = "/script";
    private static final String IMAGE_SUBFOLDER = "/image";
    private static final String AUDIO_SUBFOLDER = "/audio";
    private static final String VIDEO_SUBFOLDER = "/video";
    private static final String LAYOUT_SUBFOLDER = "/layout";
    /**
     * Lazily filled by getRootUrl(). It reads null until the first call to that method.
     */
    private static String root = null;

    public static String getRoot() {
        return root;
    }

    /**
     * Uses mkdir, not mkdirs, so the archive folder must already exist for "/more" to be created.
     * The path string is returned whether or not creation succeeded.
     */
    public static String getArchiveMore() {

        File file = new File(getArchiveUrl() + ARCHIVE_MORE);
        if (!file.exists()) {
            file.mkdir();
        }
        return getArchiveUrl() + ARCHIVE_MORE;
    }

    public static String getArchiveSubfolder() {
        return ARCHIVE_SUBFOLDER;
    }

    public static String getPhoneVendor() {
        return "Generic";
    }

    public static String getImageRootUrl() {
        return getRootUrl().concat(IMAGE_SUBFOLDER);
    }

    public static String getAudioRootUrl() {
        return getRootUrl().concat(AUDIO_SUBFOLDER);
    }

    public static String getVideoRootUrl() {
        return getRootUrl().concat(VIDEO_SUBFOLDER);
    }

    public static String getLayoutRootUrl() {
        return getRootUrl().concat(LAYOUT_SUBFOLDER);
    }

    public static String getRootUrl() {
        if (root == null) {
            // Example: a data directory of "/data" gives "/data/data/" plus the package name.
            root = Environment.getDataDirectory().getAbsolutePath() + ROOT_DIRECTORY;
        }
        return root;
    }

    public static String getArchiveUrl() {
        return getRootUrl().concat(ARCHIVE_SUBFOLDER);
    }

    public static String getTermsAndConditionsUrl() {
        return getRootUrl().concat(TERMS_AND_CONDITIONS_SUBFOLDER);
    }

    /**
     * Acceptance is recorded only by the existence of this path, file or folder. That is why
     * deleteFile spares it.
     */
    public static boolean termsAndConditionsAccepted() {
        final File file = new File(getRootUrl().concat(TERMS_AND_CONDITIONS_SUBFOLDER));
        return file.exists();
    }

    public static String getAccountRootUrl() {
        File account = new File(getRootUrl().concat(ACCOUNT_SUBFOLDER));

        if (!account.exists()) {
            account.mkdir();
        }
        return account.getAbsolutePath();
    }

    /**
     * Creates an empty account.bin if it is missing. An IOException is only logged, and the path
     * is returned anyway.
     */
    public static String getAccountUrl() {

        File file = new File(getAccountRootUrl() + "/account.bin");

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return file.getAbsolutePath();
    }

    public static File[] getSubDirectories(String dir) {

        final FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        };

        // listFiles returns null when the folder is missing or is not a directory. That case
        // becomes an empty array, so callers can always loop over the result.
        return (new File(dir).listFiles(fileFilter)) == null ? new File[0] : new File(dir).listFiles(fileFilter);
    }

    /**
     * Example: "/image/a.png" becomes "/data/data/" plus the package name plus "/image/a.png".
     */
    public static String makePathFull(String url) {
        return "/data" + ROOT_DIRECTORY + url;
    }

    /**
     * Strips the first occurrence of the root prefix. With null input it returns the prefix
     * itself, not null.
     */
    public static String makePathRelative(String absolutePath) {

        String subString = "/data" + ROOT_DIRECTORY;

        if (absolutePath != null) {
            subString = absolutePath.replaceFirst(subString, "");
        }
        return subString;
    }

    /**
     * A path naming an existing file is swapped for its parent folder. Returns true if the folder
     * exists or was created, including missing parents. Returns false for null or "".
     */
    public static boolean createDirectory(String path) {

        boolean result = false;

        if (path != null && !"".equals(path)) {

            File baseFolder = new File(path);

            if (baseFolder.isFile()) {
                baseFolder = new File(baseFolder.getParent());
            }

            if (baseFolder.isDirectory() && baseFolder.exists()) {

                result = true;

            } else {

                result = baseFolder.mkdirs();
            }
        }

        return result;
    }

    /**
     * Deletes each entry under the root one by one, so the terms folder there survives. It then
     * clears the shared preferences except the SplashScreen key, resets the stored credential and
     * anchor, and empties the notification-id preferences.
     */
    public static void deleteAllDirectories(Context context) {

        File baseFolder = new File(getRootUrl());
        File[] basefolders = baseFolder.listFiles();
        if (basefolders != null) {
            for (File basefolder : basefolders) {
                if (deleteFile(basefolder.getAbsolutePath())) {
                    CustomLog.i(TAG, "base folder " + basefolder.getAbsolutePath() + " got deleted.");
                }
            }
        }
        deleteSharedPreferences(context, SHARED_PREFERENCES);
        AccountUtil.putCredential(AccountUtil.Credential.ALF_TICKET, null);
        AccountUtil.putAnchor(0);

        if (context != null) {
            context.getSharedPreferences(Constants.PREFS_NOTIFICATION_IDS, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /**
     * Removes keys one at a time with a commit each. The key named by SplashScreen.getStaticTag()
     * is kept.
     */
    private static void deleteSharedPreferences(Context context, String sharedPreferences) {
        if (context != null) {

            Map<String, ?> clear = context.getSharedPreferences(sharedPreferences, Context.MODE_PRIVATE).getAll();

            for (String s : clear.keySet()) {
                if (!SplashScreen.getStaticTag().equals(s)) {
                    context.getSharedPreferences(sharedPreferences, Context.MODE_PRIVATE).edit().remove(s).commit();
                }
            }
        }
    }

    /**
     * Depth-first: children are deleted before their folder, because File.delete() fails on a
     * non-empty folder. The terms folder is left whole and reports false. If any child survives,
     * the parent's delete also returns false.
     */
    private static boolean deleteFile(String sFilePath) {

        boolean deleted = false;

        File oFile = new File(sFilePath);

        if (oFile.isDirectory()) {
            final String deleteTermsAndConditions = getRootUrl() + TERMS_AND_CONDITIONS_SUBFOLDER;

            if (!oFile.getAbsolutePath().equals(deleteTermsAndConditions)) {

                final File[] aFiles = oFile.listFiles();

                for (File oFileCur : aFiles) {
                    if (deleteFile(oFileCur.getAbsolutePath())) {
                        CustomLog.i(TAG, "File " + oFileCur.getAbsolutePath() + " deleted.");
                    } else {
                        CustomLog.i(TAG, "File " + oFileCur.getAbsolutePath() + " NOT deleted.");
                    }
                }
            } else {

                return deleted;
            }
        }
        deleted = oFile.delete();

        return deleted;
    }

    public static String getCssFolderName() {
        return CSS_SUBFOLDER;
    }

    public static String getJsFolderName() {
        return JS_SUBFOLDER;
    }

    public static String getHtmlFolderName() {
        return HTML_SUBFOLDER;
    }

    public static String getImageFolderName() {
        return IMAGE_SUBFOLDER;
    }

    public static String getAudioFolderName() {
        return AUDIO_SUBFOLDER;
    }

    public static String getVideoFolderName() {
        return VIDEO_SUBFOLDER;
    }

    public static String getLayoutFolderName() {
        return LAYOUT_SUBFOLDER;
    }

    public static String getLanguageRootUrl() {
        File languages = new File(getRootUrl().concat(LANGUAGES_SUBFOLDER));

        if (!languages.exists()) {
            languages.mkdir();
        }
        return languages.getAbsolutePath();
    }

    public static File getLanguageUrl(String currentLocale) {

        File stringsFile = new File(getLanguageRootUrl() + "/" + currentLocale + "/" + "strings.xml");

        return stringsFile;
    }

    /**
     * Makes sure both the "examplelog" folder and its log file exist on external storage, then
     * returns the file's path. A creation failure is only printed.
     */
    public static String getLogFileOnSdcardUrl() {

        File log = new File(Environment.getExternalStorageDirectory().getPath() + "/examplelog");
        if (!log.exists()) {
            log.mkdir();
        }

        File logFile = new File(log + "/example.log");

        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return logFile.getAbsolutePath();
    }

    /**
     * Decodes the resource and writes it as PNG into the image folder. PNG is lossless, so the
     * quality value of 90 has no effect. Any exception is printed and swallowed.
     */
    public static void copyImage(String fileName, Resources resources, int ressourceID) {
        try {
            FileOutputStream out = new FileOutputStream(getImageRootUrl() + "/" + fileName);
            Bitmap image = BitmapFactory.decodeResource(resources, ressourceID);
            image.compress(Bitmap.CompressFormat.PNG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param content  the file as InputStream
     * @param metadata the corresponding metadata.
     */
    public static void saveSam(Context context, InputStream content, Metadata metadata) {
        File file;

        // The timestamp is set and the metadata stored in the database before the path check, so a
        // rejected path still leaves its record behind.
        metadata.modified = new Date(System.currentTimeMillis());

        StaticMetadataDB.insert(context, metadata);

        // The FILE_PATH is resolved against the root and canonicalized. Example: a value such as
        // "/../x" lands outside the root, so nothing is written.
        if (!isInsideRoot(FileUtils.newFile(getRootUrl(), metadata.getMetadataValue(Metadata.Item.FILE_PATH)))) {
            Log.e(TAG, "Error saving SAM file " + metadata.filename + ": path outside of root folder");
            return;
        }

        try {
            file = FileUtils.createFile(metadata.getMetadataValue(Metadata.Item.FILE_PATH));

            byte[] buffer = FileUtils.getBytes(content);

            // The bytes are read here on the calling thread. Only the write to disk happens
            // asynchronously.
            FileUtils.saveFileAsync(file, buffer);
        } catch (IOException e) {
            Log.e(TAG, "Error saving SAM file " + metadata.filename, e);
        }
    }

    /**
     * Like saveSam, but it writes to the file resolved against the root and reports the outcome
     * through the listener. When the path is rejected, it returns without calling the listener.
     */
    public static void saveSam2(Context context, InputStream content, Metadata metadata, final Listener<Boolean> listener) {
        metadata.modified = new Date(System.currentTimeMillis());

        StaticMetadataDB.insert(context, metadata);

        File file = FileUtils.newFile(getRootUrl(), metadata.getMetadataValue(Metadata.Item.FILE_PATH));

        if (!isInsideRoot(file)) {
            Log.e(TAG, "Error saving SAM file " + metadata.filename + ": path outside of root folder");
            return;
        }

        byte[] buffer = FileUtils.getBytes(content);

        FileUtils.saveFileAsync(file, buffer, listener);
    }

    /**
     * Canonical paths resolve ".." and links before comparing. Adding the separator keeps a
     * sibling such as the root followed by "X" from counting as inside. An IOException counts as
     * outside.
     */
    private static boolean isInsideRoot(File file) {
        try {
            String base = new File(getRootUrl()).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes name + ".png" into the "exampleapp" folder on external storage, creating that folder
     * if needed. The quality value 0 is ignored for PNG. Returns the result of compress, or false
     * if the file could not be opened.
     */
    public static boolean saveBitmap(Bitmap bitmap, String name) {

        boolean saved = false;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/exampleapp/";
        String fileName = name + ".png";

        final File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdir();
        }

        FileOutputStream output = null;
        try {

            output = new FileOutputStream(new File(path + fileName));

            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 0, output);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return saved;
    }
}
