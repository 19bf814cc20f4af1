/*
 * String keys, derived URL prefixes, small integer codes and two enums, all held as static
 * members. Most strings are short literal keys, and several "_right" keys are built by
 * concatenating a base key with a suffix. Two of the URL constants are computed from SystemInfo
 * when the class is first loaded.
 */
package com.zalvovo.app;

import android.view.Window;

public class Constants {

    public static final String CUSTOM_TITLE                 = "customTitle";
    public static final String INITIALIZE_CUSTOM_TITLE      = "initializeCustomTitle";
    public static final String TRUE                         = "true";
    public static final String FALSE                        = "false";
    public static final String TYPE                         = "type";
    /**
     * Evaluates to "type_right".
     */
    public static final String TYPE_RIGHT                   = TYPE + "_right";
    public static final String SECTIONS                     = "section";
    public static final String COUNTRY                      = "country";
    /**
     * Written as a literal, but equals COUNTRY + "_right".
     */
    public static final String COUNTRY_RIGHT                = "country_right";
    public static final String WEIGHT                       = "weight";
    public static final String WEIGHT_RIGHT                 = WEIGHT + "_right";
    public static final String HTTP                         = "http";
    public static final String PATH                         = "path";
    public static final String IMAGE_PATH                   = "imagePath";
    public static final String LAYOUT                       = "layout";
    public static final String REPLACE_INDEX                = "replaceIndex";
    public static final String FOLDER_INDEX                 = "folderIndex";
    public static final String TABS_FRAGMENT                = "tabsFragment";
    public static final String NUMBER_OF_TABS               = "numberOfTabs";
    public static final String TITLE_OF_TABS                = "titleOfTabs";
    public static final String TAB_INDEX                    = "tabIndex";
    public static final String SUB_TAB_INDEXES              = "subTabIndexes";
    public static final String TAB_SUB_INDEX                = "tabSubIndex";
    /**
     * The value is "measure", so DIMENSIONS_RIGHT below is "measure_right", not
     * "dimensions_right".
     */
    public static final String DIMENSIONS                   = "measure";
    public static final String DIMENSIONS_RIGHT             = DIMENSIONS + "_right";
    public static final String CONTENT                      = "content";
    public static final String BASE_URL_ROOT                = "file://" + SystemInfo.getRootUrl() + "/";
    public static final String BASE_URL_IMAGE               = "file://" + SystemInfo.getImageRootUrl() + "/";
    /**
     * A plain key "baseUrl", unlike the two BASE_URL_ constants above, which hold actual file
     * URLs.
     */
    public static final String BASE_URL                     = "baseUrl";
    public static final String ENABLE_JAVA_SCRIPT           = "enableJavaScript";
    public static final String VISIBLE                      = "visible";
    public static final String BADGE                        = "badge";
    public static final String NOTIFICATION_ID              = "notificationId";
    public static final String STARTED_BY_LOGIN             = "startedByLogin";
    public static final String PREFS_NOTIFICATION_IDS       = "preferencesNotificationIds";
    public static final String MAP_URL                      = "mapUrl";
    /**
     * The value is "color", despite the ALPHA in the name.
     */
    public static final String COLOR_ALPHA                  = "color";
    public static final String SPLASHSCREEN_IMAGE           = "slpashscreenImage";
    public static final String SPLASHSCREEN_TIME            = "slpashscreenTime";
    public static final String SECTION_HEADERS              = "sectionHeaders";
    public static final String HAS_CSS                      = "hasCss";
    /**
     * Charset name in the form expected by String and stream APIs that take an encoding name.
     */
    public static final String UTF_8                        = "UTF-8";
    public static final String RESTART_BACKGROUND           = "restartBackground";
    public static final String SLIDABLE                     = "slidable";
    public static final String TERMS                        = "termsAndConditions";
    public static final String HTML                         = "html";
    public static final String GALLERY                      = "gallery";
    /**
     * Format specifiers for String.format: a floating-point value here and a string in percentS.
     */
    public static final String percentF                     = "%f";
    public static final String percentS                     = "%s";

    /**
     * Four distinct integer codes, 1 to 4, so each can be told apart when one is passed or
     * compared.
     */
    public static final int FAKE_MAP_FRAGMENT_ACTIVITY      = 1;
    public static final int TERMS_CONDITIONS                = 2;
    public static final int SPLASH                          = 3;
    public static final int LOGIN                           = 4;
    /**
     * Copies the platform's action bar feature id. It is a compile-time constant, so it is inlined
     * wherever used.
     */
    public static final int FEATURE_ACTION_BAR              = Window.FEATURE_ACTION_BAR;

    /**
     * Two ways of arranging content, flat or nested.
     */
    public enum Representation {
        FLAT,
        HIERARCHICAL;
    }

    /**
     * Three states instead of a boolean, so a slidable bar can be told apart from a fixed one.
     * Inside this enum, FALSE and TRUE name these enum constants, shadowing the outer String
     * constants of the same names.
     */
    public enum SearchBar {
        FALSE,
        SLIDABLE,
        TRUE;
    }
}
