/*
 * Keeps an ongoing status-bar notification in step with a pinned flag. The notification shows the
 * current dictionary label and reopens the search activity when tapped. setPinned posts or cancels
 * it, and restorePinState aligns the flag with the saved "pin_status" preference. showNotification
 * can be called again while pinned to refresh the text. Failures from the notification service are
 * logged, not thrown.
 */
package fr.torralio.android.dictionnaires;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fr.torralio.android.dictionnaires.res.R;

public class StatusBarPinner  {

    private boolean pinned = false;
    private final SearchActivity activity;

    StatusBarPinner(SearchActivity activity){
        this.activity = activity;
    }

    void setPinned(boolean pinned){

        // The flag is set first because showNotification only posts while it is true; unpinning
        // cancels under the same id 2 that showNotification uses.
        this.pinned = pinned;
        try {
            if ( pinned ) {
                showNotification();
            } else {
                ((NotificationManager) activity.getSystemService(android.app.Activity.NOTIFICATION_SERVICE)).cancel(2);
            }
        } catch(Exception ex) {
            Log.w("NGHS_DICO", "pinToStatusBar()", ex);
        }
    }

    void showNotification(){
        if ( pinned ) {
            NotificationManager nm = (NotificationManager) activity.getSystemService(android.app.Activity.NOTIFICATION_SERVICE);
            Intent intent = new Intent(activity, activity.getClass());
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // SINGLE_TOP reuses the activity when it is already on top instead of stacking a new
            // copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_UPDATE_CURRENT makes a repeated call update the existing pending intent rather
            // than leave a stale one.
            PendingIntent pi = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            nm.notify(2, new NotificationCompat.Builder(activity).
                    setSmallIcon(R.drawable.icon_notif).
                    setContentTitle(activity.getString(R.string.app_name)).
                    setOngoing(true).
                    setContentText(activity.getCurrentDicLabel()).
                    setContentIntent(pi).build());
        }
    }

    void restorePinState(){
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean storedPinned = prefs.getBoolean("pin_status", false);
            // setPinned is called only on a change, so an unchanged state causes no redundant post
            // or cancel.
            if ( storedPinned != pinned ) {
                setPinned(storedPinned);
            }
        } catch ( Exception ex ) {
            Log.w("NGHS_DICO", "sbhrs", ex);
        }
    }

    /**
     * cancelAll removes every notification this app has posted, not only the pinned one.
     */
    void clearNotifications(){
        try {
            ((NotificationManager) activity.getSystemService(android.app.Activity.NOTIFICATION_SERVICE)).cancelAll();
        } catch ( Exception ex ) {
            Log.w("NGHS_DICO", "clrn", ex);
        }

    }
}
