/*
 * Handles incoming GCM messages. A non-empty message of the plain message type is filtered first,
 * then acted on by its type extra: "notif" and "notif2" show a notification when both title and
 * message are set, and "ack" pings the given url. A nonzero "upcnt" resets the contribution sync
 * time. The filters drop repeated message ids and messages aimed at other installed packages,
 * other app version ranges or contribution frequencies. Seen ids are kept in the "gcmsh"
 * preferences with the day they were first seen, and entries older than 20 days are pruned after
 * each broadcast that completes without an exception.
 */
package fr.torralio.android.dictionnaires.contribs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.torralio.android.dictionnaires.AppUtils;
import fr.torralio.android.dictionnaires.Settings;
import fr.torralio.android.util.StringUtils;

import java.util.Map;
import java.util.Vector;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String messageType = gcm.getMessageType(intent);

            // An intent without extras ends in the catch below, which also skips the result code
            // and pruning.
            if (!extras.isEmpty()) {
                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    if (passesFilters(context, extras)) {
                        // A message with no type extra is handled as a plain notification.
                        final String eventType = StringUtils.firstNonNull(extras.getString("type"), "notif");
                        if ("notif".equals(eventType) || "notif2".equals(eventType)) {
                            final String title = extras.getString("title");
                            final String msg = extras.getString("message");
                            final String target = extras.getString("url");
                            if (!StringUtils.isEmpty(title) && !StringUtils.isEmpty(msg)) {
                                ContribSync.showNotification(context, title, msg, target);
                            }
                        } else if ("ack".equals(eventType)) {
                            ContribSync.pingUrl(extras.getString("url"));
                        }
                        // upcnt applies to every message that passes the filters, whatever its
                        // type, including unknown ones.
                        if (getIntOrDefault(extras, "upcnt", 0) != 0) {
                            ContribSync.resetSyncTime(context);
                        }
                    }
                }
            }
            setResultCode(Activity.RESULT_OK);
            pruneOldEntries(context);
        } catch (Exception e) {
            Log.d("NGHS_DICO", "gcmb", e);
        }
    }

    private boolean passesFilters(Context context, Bundle extras) {
        final boolean show = shouldShow(context, extras);
        Log.d("NGHS_DICO", "filtered? " + !show);
        return show;
    }

    private boolean shouldShow(Context context, Bundle extras) {
        try {
            final String mid = StringUtils.firstNonNull(extras.getString("mid"), null);
            if (!StringUtils.isEmpty(mid)) {
                // The id is recorded the first time it is seen, even when a later filter rejects
                // the message, so a resend with the same mid is always dropped.
                if (markSeen(context, mid)) {
                    return false;
                }
            }

            final String ifInstalled = StringUtils.firstNonNull(extras.getString("ifapp"), null);
            if (!StringUtils.isEmpty(ifInstalled) && !AppUtils.isPackageInstalled(context, ifInstalled)) {
                return false;
            }
            final String ifUninstalled = StringUtils.firstNonNull(extras.getString("ifnotapp"), null);
            if (!StringUtils.isEmpty(ifUninstalled) && AppUtils.isPackageInstalled(context, ifUninstalled)) {
                return false;
            }

            // Example: with versionCode 42, ifvergt=40 together with ifverlt=45 lets the message
            // through, while ifvergt=42 or ifverlt=42 drops it, since both bounds are exclusive.
            final int curVer = AppUtils.getPackageInfo(context).versionCode;

            final int minVerGt = getIntOrDefault(extras, "ifvergt", -1);
            if (minVerGt > -1 && curVer <= minVerGt) {
                return false;
            }
            final int maxVerLt = getIntOrDefault(extras, "ifverlt", -1);
            if (maxVerLt > -1 && curVer >= maxVerLt) {
                return false;
            }
            final int minFreq = getIntOrDefault(extras, "ifnfgeq", 0);  // 0 = no minimum
            if (minFreq != 0 && Settings.getContribFrequency(context) < minFreq) {
                return false;
            }
        } catch (Exception e) {
            // A failure in any check lets the message through, because true is returned after the
            // catch.
            Log.d("NGHS_DICO", "nf", e);
        }
        return true;
    }

    /**
     * Extras are read as strings; a missing or non-numeric value such as "abc" yields the default.
     */
    private int getIntOrDefault(Bundle extras, String propName, int defaultValue) {
        try {
            final String propVal = extras.getString(propName);
            return (propVal != null) ? Integer.parseInt(propVal) : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }


    private static int todayEpochDay() {
        // Whole days since the Unix epoch in UTC, at 86400000 ms per day, truncated.
        return (int) (System.currentTimeMillis() / 86400000);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gcmsh", Context.MODE_PRIVATE);
    }

    /**
     * @return true si le mid était déjà enregistré
     */
    private static boolean markSeen(Context context, String mid) {
        final SharedPreferences sp = prefs(context);
        final int defVal = -1;
        // Stored values are epoch day numbers, which never equal the -1 default, so a hit means
        // the id was already recorded.
        if (sp.getInt(mid, defVal) == defVal) {
            sp.edit()
                    .putInt(mid, todayEpochDay())
                    .apply();
            return false;
        } else {
            return true;
        }
    }

    private static void pruneOldEntries(Context context) {
        final int _20DAYS = 20;
        final int jdNow = todayEpochDay();
        // Keys are collected first and then removed in one edit, so the map from getAll is not
        // changed while it is being iterated.
        Vector<String> toRemoveKeys = null;
        final SharedPreferences sp = prefs(context);
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            final Object anyVal = e.getValue();
            // Example: an id first seen on day 19000 is removed once the current day reaches
            // 19021, when the gap exceeds 20. Values that are not integers are left untouched.
            if (anyVal instanceof Integer && (jdNow - (int) anyVal) > _20DAYS) {
                if (toRemoveKeys == null) {
                    toRemoveKeys = new Vector<>();
                }
                toRemoveKeys.add(e.getKey());
            }
        }
        if (toRemoveKeys != null) {
            final SharedPreferences.Editor sped = sp.edit();
            for (String key : toRemoveKeys) {
                sped.remove(key);
            }
            sped.apply();
        }
    }
}
