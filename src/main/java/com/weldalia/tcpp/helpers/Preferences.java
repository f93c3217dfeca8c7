/*
 * Stores and reads the library's settings as key-value pairs in one private SharedPreferences file
 * named after the app's package. Each update method writes one key through a shared helper and
 * logs the new value. Each getter reads the key back with a fixed fallback: EMPTY for strings, -1
 * for ints and 0 for the last-check time. The two user-version keys are joined to a caller-given
 * prefix, so different prefixes keep separate counters, while every other key is global.
 */
package com.weldalia.tcpp.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public final class Preferences
{
    /**
     * A missing string key reads back as this text rather than null, so unset values can be
     * detected by comparing with it.
     */
    public static final String EMPTY = "ERR null";


    /**
     * These are base key names; only versionPP and versionTC get a prefix prepended, and the rest
     * are used as they are.
     */
    private static final String versionPP = "versionpp";
    private static final String idPP = "idpp";
    private static final String linkPP = "linkpp";

    private static final String versionTC = "versiontc";
    private static final String idTC = "idtc";
    private static final String linkTC = "linktc";

    private static final String offlinePP = "offlinepp";
    private static final String offlineTC = "offlinetc";
    private static final String offlinePPVersion = "offlineppversion";
    private static final String offlineTCVersion = "offlinetcversion";
    private static final String lastCheckOnline = "lastonlinechechtime";
    private static final String slugKey = "tcpplibappslug";
    private static final String language = "languagefortcpplibrary";

    //--------------------ADDERS------------------------------------/
    private static void addInfo(Context context, String key, String data)
    {
        // Every method opens the file named by the package, so readers and writers share one
        // store. apply updates memory at once and writes to disk in the background, so a getter
        // called right after sees the new value.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, data);
        editor.apply();
    }

    /**
     * This int variant holds version numbers and uses the same file and apply behaviour as the
     * string overload.
     */
    private static void addInfo(Context context, String key, int data)
    {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, data);
        editor.apply();
    }

    //--------------------GETTERS------------------------------------/
    public static String getString(Context context, String key)
    {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return preferences.getString(key, EMPTY);
    }

    public static int getInt(Context context, String key)
    {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // -1 also means "not stored", so a stored -1 cannot be told apart from an absent key.
        return preferences.getInt(key, -1);
    }

    public static void updateUserVersionPP(Context context, String prefix, int value)
    {
        // With prefix "abc" the key becomes "abcversionpp"; a null prefix gives "nullversionpp"
        // through string concatenation.
        addInfo(context, prefix + versionPP, value);
        MyLogger.logInfo("UserVersionPP in shared prefs was updated to " + value);

    }

    public static void updateUserVersionTC(Context context, String prefix, int value)
    {
        addInfo(context, prefix + versionTC, value);
        MyLogger.logInfo("UserVersionTC in shared prefs was updated to " + value);
    }

    public static void updateOfflinePP(Context context, String value)
    {
        // The offline copy is stored as one whole string, replacing any earlier value under the
        // key.
        addInfo(context, offlinePP, value);
        MyLogger.logInfo("OfflinePP in shared prefs was updated");
    }

    public static void updateOfflineTC(Context context, String value)
    {
        addInfo(context, offlineTC, value);
        MyLogger.logInfo("OfflineTC in shared prefs was updated");
    }

    public static void updateOfflineVersionPP(Context context, int value)
    {
        addInfo(context, offlinePPVersion, value);
        MyLogger.logInfo("OfflineVersionPP in shared prefs was updated to " + value);
    }

    public static void updateOfflineVersionTC(Context context, int value)
    {
        addInfo(context, offlineTCVersion, value);
        MyLogger.logInfo("OfflineVersionTC in shared prefs was updated to " + value);
    }

    public static void updateLinkPP(Context context, String value)
    {
        addInfo(context, linkPP, value);
        MyLogger.logInfo("LinkPP in shared prefs was updated to " + value);
    }

    public static void updateLinkTC(Context context, String value)
    {
        addInfo(context, linkTC, value);
        MyLogger.logInfo("LinkTC in shared prefs was updated to " + value);
    }

    public static void updateIdPP(Context context, String value)
    {
        addInfo(context, idPP, value);
        MyLogger.logInfo("idPP in shared prefs was updated to " + value);
    }

    public static void updateIdTC(Context context, String value)
    {
        addInfo(context, idTC, value);
        MyLogger.logInfo("idTC in shared prefs was updated to " + value);
    }

    public static void updateLastTimeOnlineCheck(Context context, long value)
    {
        // This is written inline because addInfo has no long overload; the value is stored as a
        // long, so it must be read back as a long.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(lastCheckOnline, value);
        editor.apply();
        MyLogger.logInfo("LastTimeOnlineCheck in shared prefs was updated to " + value);

    }

    public static void updateLanguage(Context context, String value)
    {
        addInfo(context, language, value);
        MyLogger.logInfo("Language in shared prefs was updated to " + value);
    }

    public static void updateSlug(Context context, String value)
    {
        addInfo(context, slugKey, value);
        MyLogger.logInfo("Slug in shared prefs was updated to " + value);
    }


    public static String getSlug(Context context)
    {
        return getString(context, slugKey);
    }

    public static int getUserVersionPP(Context context, String prefix)
    {
        // This reads the same prefixed key that updateUserVersionPP writes, so both calls must
        // pass the same prefix.
        return getInt(context, prefix + versionPP);
    }

    public static int getUserVersionTC(Context context, String prefix)
    {
        return getInt(context, prefix + versionTC);
    }

    public static String getOfflinePP(Context context)
    {
        return getString(context, offlinePP);
    }

    public static String getOfflineTC(Context context)
    {
        return getString(context, offlineTC);
    }

    public static int getOfflineVersionPP(Context context)
    {
        return getInt(context, offlinePPVersion);
    }

    public static int getOfflineVersionTC(Context context)
    {
        return getInt(context, offlineTCVersion);
    }

    public static String getLinkPP(Context context)
    {
        return getString(context, linkPP)
                ;
    }

    public static String getLinkTC(Context context)
    {
        return getString(context, linkTC);
    }

    public static long getLastTimeOnlineCheck(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // 0 means no check time has been stored yet.
        return preferences.getLong(lastCheckOnline, 0L);
    }

    public static String getLanguage(Context context)
    {
        // The stored text is lowercased, so an unset language comes back as "err null", which no
        // longer equals EMPTY.
        return getString(context, language).toLowerCase();
    }

    public static String getIdPP(Context context)
    {
        // Returns the raw stored text, or EMPTY if updateIdPP has never run.
        return getString(context, idPP);
    }

    public static String getIdTC(Context context)
    {
        return getString(context, idTC);
    }

    /**
     * The private constructor keeps this static-only class from being created outside it.
     */
    private Preferences()
    {
    }
}
