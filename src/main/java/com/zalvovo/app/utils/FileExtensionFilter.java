/*
 * Splits file names on the last dot, taking Unix and Windows path separators into account, so a
 * dot in a directory name is not mistaken for an extension.
 */
package com.zalvovo.app.utils;

public class FileExtensionFilter
{
    public static final char EXTENSION_SEPARATOR = '.';
    private static final char UNIX_SEPARATOR = '/';
    private static final char WINDOWS_SEPARATOR = '\\';


    public static String getExtensionFromFile(String fileTitle)
    {
        if (fileTitle == null || "".equals(fileTitle))
            return "";
        int index = indexOfExtension(fileTitle);
        // For "a/b.tar.gz", only "gz" is returned; a name without an extension gives "".
        return index == -1 ? "" : fileTitle.substring(index + 1);
    }


    public static int indexOfExtension(String filename)
    {
        if (filename == null)
        {
            return -1;
        }
        int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
        int lastSeparator = indexOfLastSeparator(filename);
        // A dot before the last separator belongs to a directory, so "dir.v2/file" gives -1.
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }


    public static int indexOfLastSeparator(String filename)
    {
        if (filename == null)
        {
            return -1;
        }
        int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
        int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
        return Math.max(lastUnixPos, lastWindowsPos);
    }


    public static String getFilenameWithoutExtension(String fileStr)
    {
        if (fileStr == null)
        {
            return null;
        }
        else
        {
            // This ignores separators, so "dir.v2/file" becomes "dir" while "a/b.txt" becomes
            // "a/b".
            int pos = fileStr.lastIndexOf(".");
            if (pos != -1)
                fileStr = fileStr.substring(0, pos);
            return fileStr;
        }
    }
}
