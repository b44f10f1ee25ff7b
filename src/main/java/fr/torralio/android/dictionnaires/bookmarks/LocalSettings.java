/*
 * Stores small app settings in the private "dic_local_cfg" preferences. init must run before any
 * other method, because they all use the static prefs, and later init calls keep the first
 * preferences. putSetting takes every value as a string, while the getters read ints back with
 * their own defaults.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalSettings {
    private static SharedPreferences prefs = null;

    public static void init(Context ctx) {
        if (prefs == null)
            prefs = ctx.getSharedPreferences("dic_local_cfg", Context.MODE_PRIVATE);
    }

    public static void putSetting(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();

        // The listed keys are stored as ints, so their value must parse as an integer or
        // Integer.parseInt throws before anything is written. Other keys keep the string as given.
        // For example, putSetting("and:e1", "1") makes isE1Enabled return true.
        if ("and:p1".equals(key) || "and:p2".equals(key) || "and:t1".equals(key)
                || "and:e1".equals(key) || "and:e8".equals(key) || "and:e2p".equals(key)
                || "and:e3p".equals(key) || "and:e4".equals(key) || "and:e7".equals(key) || "and:e5".equals(key))
            editor.putInt(key, Integer.parseInt(value));
        else
            editor.putString(key, value);

        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    public static int getP1Value() {
        return prefs.getInt("and:p1", 50);
    }

    public static int getP2Value() {
        return prefs.getInt("and:p2", 50);
    }

    public static int getT1Value() {
        return prefs.getInt("and:t1", 60);
    }

    /**
     * Flags are stored as ints, and any nonzero value means enabled. The default applies when the
     * key was never set.
     */
    public static boolean isE1Enabled() {
        return prefs.getInt("and:e1", 0) != 0;
    }

    public static boolean isE8Enabled() {
        return prefs.getInt("and:e8", 1) != 0;
    }

    public static boolean isE2pEnabled() {
        return prefs.getInt("and:e2p", 1) != 0;
    }

    public static boolean isE3pEnabled() {
        return prefs.getInt("and:e3p", 0) != 0;
    }

    public static boolean isE5Enabled() {
        return prefs.getInt("and:e5", 1) != 0;
    }

    public static boolean isE7Enabled() {
        return prefs.getInt("and:e7", 0) != 0;
    }

    public static boolean isE4Enabled() {
        return prefs.getInt("and:e4", 1) != 0;
    }
}
