package com.zalvovo.app.utils;

import android.content.Context;

import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.exceptions.AppOutOfDate;
import com.zalvovo.app.exceptions.HttpException;
import com.zalvovo.app.exceptions.NoInternetConnection;
import com.zalvovo.app.exceptions.NoValidTicket;
import com.zalvovo.app.listener.Listener;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Files of the app. A path given as a String to createFile, saveFile and saveFileAsync is relative
 * to SystemInfo.getRootUrl(), e.g. "/image/x.png"; a File is used as it is.
 */
public class FileUtils
{
    private final static String TAG = FileUtils.class.getSimpleName();

    private static final int CONNECTION_TIMEOUT = 30000;

    /**
     * One writer thread, so asynchronous writes of the same file land in call order.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();


    private FileUtils()
    {
        //Not used
    }


    /**
     * Joins the parts with the separator, without doubling it: ("/root", "/a/b.xml") gives
     * "/root/a/b.xml" and an empty first part gives an absolute path. A last part of the form
     * ".ext" is the extension of the name before it: ("/img", "id", ".png") gives "/img/id.png".
     */
    public static File newFile(String... parts)
    {
        File file = new File(parts[0]);
        for (int i = 1; i < parts.length; i++)
        {
            if (i == parts.length - 1 && parts[i].matches("\\.\\w+"))
                file = new File(file.getPath() + parts[i]);
            else
                file = new File(file, parts[i]);
        }
        return file;
    }


    public static String newFileString(String... parts)
    {
        return newFile(parts).getPath();
    }


    /**
     * Creates the file under the root folder, with its missing parent folders, unless it exists.
     */
    public static File createFile(String path) throws IOException
    {
        File file = newFile(SystemInfo.getRootUrl(), path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs())
            throw new IOException("Unable to create folder: " + parent);
        if (!file.exists() && !file.createNewFile())
            throw new IOException("Unable to create file: " + file);
        return file;
    }


    public static void saveFile(String path, byte[] bytes) throws IOException
    {
        saveFile(newFile(SystemInfo.getRootUrl(), path), bytes);
    }


    /**
     * Writes the bytes over any earlier content, creating the parent folders first. The sync's
     * downloads save at the same time: a folder that another thread has just created is no error.
     */
    public static File saveFile(File file, byte[] bytes) throws IOException
    {
        File parent = file.getParentFile();
        if (parent != null && !parent.mkdirs() && !parent.isDirectory())
            throw new IOException("Unable to create folder: " + parent);
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(bytes);
        } finally
        {
            out.close();
        }
        return file;
    }


    /**
     * Returns at once; the file may not exist yet when this returns.
     */
    public static void saveFileAsync(String path, byte[] bytes)
    {
        saveFileAsync(newFile(SystemInfo.getRootUrl(), path), bytes, null);
    }


    public static void saveFileAsync(File file, byte[] bytes)
    {
        saveFileAsync(file, bytes, null);
    }


    /**
     * The listener, if any, is called on the writer thread with true once the file is written,
     * or with false when writing failed.
     */
    public static void saveFileAsync(final File file, final byte[] bytes, final Listener<Boolean> listener)
    {
        writer.execute(new Runnable()
        {
            @Override
            public void run()
            {
                boolean saved = false;
                try
                {
                    saveFile(file, bytes);
                    saved = true;
                } catch (Exception e)
                {
                    CustomLog.e(TAG, "Unable to save " + file + ": " + e.getMessage());
                }
                if (listener != null)
                    listener.onCallback(saved);
            }
        });
    }


    /**
     * Reads the stream to its end and closes it. Returns null when reading fails.
     */
    public static byte[] getBytes(InputStream in)
    {
        try
        {
            try
            {
                return StringUtils.readInputStream(in);
            } finally
            {
                in.close();
            }
        } catch (IOException e)
        {
            CustomLog.e(TAG, e.getMessage());
            return null;
        }
    }


    /**
     * Downloads node id from the sync service, e.g. "media": GET &lt;sync url&gt;/media?id=id with
     * the alf_ticket, through WebUtil's connection. Throws HttpException unless the answer is 200.
     */
    public static byte[] downloadFile(String service, String id, Context context) throws IOException, NoValidTicket,
            NoInternetConnection, HttpException, AppOutOfDate
    {
        URL url = new URL(WebUtil.addAlfTicket(WebUtil.getSyncUrl() + "/" + service + "?id=" + id, context));
        HttpURLConnection conn = WebUtil.getConnection(url, context);
        if (conn == null)
            throw new NoInternetConnection("No connection to download " + id);
        try
        {
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(CONNECTION_TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new HttpException(conn);
            InputStream in = conn.getInputStream();
            try
            {
                return StringUtils.readInputStream(in);
            } finally
            {
                in.close();
            }
        } finally
        {
            conn.disconnect();
        }
    }


    /**
     * Downloads the media node id into target.
     */
    public static void downloadFile(String id, File target, Context context) throws IOException, NoValidTicket,
            NoInternetConnection, HttpException, AppOutOfDate
    {
        saveFile(target, downloadFile("media", id, context));
    }


    /**
     * Looks for a file named id with any extension in the given folder under the root folder and
     * in its subfolders ("" searches the whole root folder). Returns null when there is none.
     */
    public static File fileById(String id, String folder)
    {
        return fileById(id, newFile(SystemInfo.getRootUrl(), folder));
    }


    private static File fileById(String id, File folder)
    {
        File[] files = folder.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                File found = file.isDirectory() ? fileById(id, file) :
                        id.equals(FileExtensionFilter.getFilenameWithoutExtension(file.getName())) ? file : null;
                if (found != null)
                    return found;
            }
        }
        return null;
    }


    /**
     * The text of a res/raw resource, or null when it cannot be read.
     */
    public static String getRawFileContent(int resId, Context context)
    {
        try
        {
            return new String(getBytes(context.getResources().openRawResource(resId)), "UTF-8");
        } catch (Exception e)
        {
            CustomLog.e(TAG, "Unable to read raw resource " + resId + ": " + e.getMessage());
            return null;
        }
    }


    /**
     * The text of a file in assets/, or null when it cannot be read.
     */
    public static String getAssetsFileContent(String name, Context context)
    {
        try
        {
            return new String(getBytes(context.getAssets().open(name)), "UTF-8");
        } catch (Exception e)
        {
            CustomLog.e(TAG, "Unable to read asset " + name + ": " + e.getMessage());
            return null;
        }
    }


    /**
     * Meant to decode the encrypted configuration (App.initEncryptedAppConfiguration, which
     * nothing calls). No decoder is provided: it throws, and that caller's catch (Exception) logs
     * it and keeps the configuration it had.
     */
    public static InputStream getInputStream(InputStream in)
    {
        throw new UnsupportedOperationException("Encrypted configuration is not supported");
    }
}
