package com.zalvovo.app.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class StringUtils {

    public static final String EMPTY_STRING = "";

    private static String[][] htmlEntities = new String[][]{{"&", "&amp;"},
            {" ", "&nbsp;"}, {"<", "&lt;"}, {">", "&gt;"},};

    /**
     * Checks if a given string is numeric.
     *
     * @param str The string.
     *
     * @return True if the string is numeric, false if not.
     */

    public static boolean isNumeric(String str) {
        // Every '-' is removed first, so "-12", "1-2" and "" all count as numeric.
        // Character.isDigit also accepts non-ASCII digits. Null gives false.
        if (str != null) {
            String strCopy = str.replace("-", "");

            for (int i = 0; i < strCopy.length(); i++) {
                if (!Character.isDigit(strCopy.charAt(i))) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public static boolean isEmpty(String str) {
        return (str == null) || (str.length() == 0);
    }

    /**
     * Splits a string into multiple parts.
     *
     * @param original  The original string.
     * @param separator The delimiter string.
     *
     * @return The splitted string.
     */

    public static String[] split(String original, String separator) {
        // separator must not be empty, since indexOf would keep returning 0 and the loop would
        // never end. The result always has at least one element: "a,b," gives "a", "b" and "".
        String nodes[] = null;
        Vector nodeVector = new Vector();
        int index = original.indexOf(separator);
        while (index >= 0) {

            nodeVector.addElement(original.substring(0, index));
            original = original.substring(index + separator.length());
            index = original.indexOf(separator);
        }

        nodeVector.addElement(original);

        nodes = new String[nodeVector.size()];
        String temp;
        if (nodeVector.size() > 0) {
            for (int loop = 0; loop < nodeVector.size(); loop++) {
                temp = (String) nodeVector.elementAt(loop);
                temp = temp.substring(0, temp.length());
                nodes[loop] = temp;
                System.out.println(nodes[loop]);
            }
        }

        return nodes;
    }

    public static String replaceAll(String text, String search, String replacement) {
        StringBuffer buf = new StringBuffer(text.length());
        String txt = text;
        int pos = 0;

        // search must not be empty or the loop never ends. Matches are replaced left to right
        // without overlap.
        while ((pos = txt.indexOf(search)) >= 0) {
            buf.append(txt.substring(0, pos)).append(replacement);

            txt = txt.substring(pos + search.length());
        }

        buf.append(txt);

        return buf.toString();
    }

    public static String replace(String text, String repl, String with,
                                 int max) {
        // A negative max replaces every match; zero replaces none. Example: text "aaa", repl "a",
        // with "b", max 2 gives "bba".
        if ((isEmpty(text) || isEmpty(repl) || (with == null)) || (max == 0)) {
            return text;
        }

        int start = 0;
        int end = text.indexOf(repl, start);

        if (end == -1) {
            return text;
        }

        int replLength = repl.length();
        int increase = with.length() - replLength;

        increase = (increase < 0) ? 0 : increase;

        // Only used to estimate the initial buffer capacity
        int realMax = (max < 0) ? 16 : ((max > 64) ? 64 : max);
        StringBuffer buf = new StringBuffer(text.length() + (increase * realMax));

        while ((end != -1) && (max-- != 0)) {
            buf.append(text.substring(start, end)).append(with);

            start = end + replLength;
            end = text.indexOf(repl, start);
        }

        buf.append(text.substring(start));

        return buf.toString();
    }

    /**
     * Removes all occurences of the given String from another.
     *
     * @param str    String variable containing the data to be stripped
     * @param remove The data to be removed from str
     */

    public static String remove(String str, String remove) {
        // -1 as max removes every occurrence.
        return ((isEmpty(str) || isEmpty(remove)) ? str
                : replace(str, remove, "", -1));
    }

    public static String getOneLineStr(String str) {
        return trimToLength(str, 23);
    }

    public static String getLongLineStr(String str) {
        return trimToLength(str, 46);
    }

    public static String trimToLength(String str, int length) {
        String buf;

        // The result can be up to length + 3 characters, because "..." is appended after cutting:
        // "abcdef" with 3 gives "abc...". A null str throws NullPointerException.
        if (str.length() > length) {
            buf = str.substring(0, length);
            buf += "...";
        } else {
            buf = str;
        }

        return buf;
    }

    /**
     * Returns null when no URL is found. A URL runs from its prefix to the next space. Text before
     * the first URL is kept once as its own element; text after a URL that is not itself a URL is
     * dropped.
     */
    public static String[] getContainedURLs(String string) {
        String subString = string;
        Vector outputStrings = new Vector();
        int nextWhitespace;
        int index;

        while ((index = getURLIndex(subString)) >= 0) {
            if (outputStrings.isEmpty() && (index > 0)) {
                outputStrings.addElement(string.substring(0, index));
            }

            // indexOf gives -1 when no space follows and Math.min passes that through; the next
            // check turns it into the end of the string.
            nextWhitespace = Math.min(subString.length(),
                    subString.indexOf(" ", index));

            if (nextWhitespace < 0) {
                nextWhitespace = subString.length();
            }

            outputStrings.addElement(subString.substring(index, nextWhitespace));
            subString = subString.substring(nextWhitespace);
        }

        String[] list = null;

        if (!outputStrings.isEmpty()) {
            list = new String[outputStrings.size()];

            int counter = 0;

            for (Enumeration items = outputStrings.elements();
                 items.hasMoreElements(); ) {
                list[counter++] = (String) items.nextElement();
            }
        }

        return list;
    }

    private static int getURLIndex(String string) {
        int indexOf;
        String[] acceptedURLPrefixes = new String[]{"http://", "www."};

        for (int i = 0; i < acceptedURLPrefixes.length; i++) {
            if ((indexOf = string.indexOf(acceptedURLPrefixes[i])) >= 0) {
                return indexOf;
            }
        }

        return -1;
    }

    public static String unescapeString(String string) {
        String workString = string;

        for (int i = 0; i < htmlEntities.length; i++) {

            // Each entity is replaced at most 128 times per call; "&nbsp;" becomes a plain space.
            for (int j = 1; j < htmlEntities[i].length; j++) {
                workString = replace(workString, htmlEntities[i][j],
                        htmlEntities[i][0], 128);
            }
        }

        return workString;
    }

    public static String concat(String[] strings) {
        int length = 0;

        for (int i = 0; i < strings.length; i++) {
            if (strings[i] != null) {
                length += strings[i].length();
            }
        }

        // The first pass sizes the array exactly; null entries are skipped in both passes.
        char[] data = new char[length];
        int position = 0;

        for (int i = 0; i < strings.length; i++) {
            if (strings[i] != null) {
                strings[i].getChars(0, strings[i].length(), data, position);
                position += strings[i].length();
            }
        }

        return new String(data);
    }

    public static byte[] readInputStream(InputStream inputStream)
            throws IOException {
        ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
        int read;
        byte[] bytes = new byte[1024];

        // Reads until the end of the stream. The stream is not closed here, so the caller still
        // owns it.
        while ((read = inputStream.read(bytes, 0, 1024)) > 0) {
            byteArrayOutput.write(bytes, 0, read);
        }

        return byteArrayOutput.toByteArray();
    }

    /**
     * Analyzes a String and returns an integer representation of the
     * leading digits of the trimmed String.
     * <br>
     * Examples:
     * <br>
     * EBP_ICON.png        yields   0
     * <br>
     * 10_obst.EBP         yields  10
     *
     * @param value The String to be analyzed
     *
     * @return The Integer representation of the leading digits of value.
     *         If value does not start with a digit, 0 is returned.
     *         If value is null 0 is returned.
     */

    public static int getExtractedInteger(String value) {
        if ((value == null) || (value.trim().length() == 0)) {
            return 0;
        }

        String trimmedString = value.trim();
        int pointcut;

        for (pointcut = 0; pointcut < trimmedString.length(); pointcut++) {
            char pointcutChar = trimmedString.charAt(pointcut);

            if ((pointcutChar < '0') || (pointcutChar > '9')) {
                break;
            }
        }

        // Only ASCII digits count, so a leading sign yields 0. More digits than an int can hold
        // make parseInt throw NumberFormatException.
        return (pointcut > 0)? Integer.parseInt(trimmedString.substring(0,
                pointcut)):0;
    }

    /**
     * Looks for parameter placeholders in a string and replaces them
     *
     * @param message the message to search for parameters
     * @param param String to use as a parameter to a single placeholder
     *
     * @return String with the parameters inlined. A null parameter is
     *         inlined as "(null)".
     */
    public static String LocaleGetParams(String message, Object param) {
        return LocaleGetParams(message, new Object[]{param});
    }

    /**
     * Looks for parameter placeholders in a string and replaces them
     *
     * @param message the message to search for parameters
     * @param params Values to inline into the message
     *
     * @return String with the parameters inlined. Null parameters are
     *         inlined as "(null)".
     */
    public static String LocaleGetParams(String message, Object params[]) {
        String msg = message;
        for (int i = 0; i < params.length; i++) {
            String param = params[i] != null ? params[i].toString()
                    : "(null)".intern();

            // A placeholder is ":" followed by the index. Example: "Page :0 of :1" with {2, 5}
            // gives "Page 2 of 5".
            msg = StringUtils.replaceAll(msg, ":".concat(Integer.toString(i)),
                    param);
        }
        return msg;
    }

    public static String removeFirstCharacterWhitespace(String string) {
        String caption = string;
        // Only one leading space is removed; tabs and further spaces stay.
        if (caption != null && caption.startsWith(" ")) {
            caption = string.substring(1);
        }
        return caption;
    }

}
