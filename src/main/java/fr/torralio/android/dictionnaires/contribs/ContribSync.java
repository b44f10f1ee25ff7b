/*
 * Keeps the state of contribution sync and runs each sync as a background job that posts a payload
 * to a server and applies the reply. Identifiers and revision marks live as metadata in a lazily
 * created PendingContribDatabase, while the last sync time and a first-run flag live in the
 * default SharedPreferences. The entry points scheduleSync, requestSync and runSync all go through
 * synchronize, which decides whether to queue a job. The job runs on a SerialExecutor under a
 * static lock. It builds the payload with PayloadBuilder, reads the reply through SyncClient, then
 * updates the balance, the pending store and writable dictionaries before saving the returned
 * identifiers. Static helpers also post notifications and send one-off GET requests.
 */
package fr.torralio.android.dictionnaires.contribs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.torralio.android.dictionnaires.AdManager;
import fr.torralio.android.dictionnaires.AppUtils;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryDatabase;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManager;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManagerHolder;
import fr.torralio.android.dictionnaires.contribs.auth.AuthSession;
import fr.torralio.android.dictionnaires.contribs.decrypt.PayloadBuilder;
import fr.torralio.android.dictionnaires.contribs.decrypt.SyncClient;
import fr.torralio.android.dictionnaires.core.R;
import fr.torralio.android.dictionnaires.market.BalanceStore;
import fr.torralio.android.util.StringUtils;
import fr.torralio.background.SerialExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * This is the part of Contribs messing with Dictionary (writing Entries)
 */
public class ContribSync {

    /**
     * Metadata keys passed to putCmPref and getCmPref, which add the "cm_" prefix before they
     * reach the pending store.
     */
    private static final String PREF_KEY_GROUP = "gr";
    private static final String PREF_KEY_USERID = "userid";
    private static final String PREF_KEY_UUID = "uuid";
    private static final String PREF_KEY_LASTREV = "lrev";
    private static final String PREF_KEY_LASTSUB = "lsu";

    /**
     * Unlike the keys above, these two go to the default SharedPreferences: the first holds the
     * last sync time in milliseconds, the second the flag read by consumeFirstRunFlag.
     */
    private static final String PREF_KEY_UPDATEWITHTIME = "uctwtm";
    private static final String PREF_KEY_FIRSTCNTRBTABUG = "hfcntribcasebug";

    /**
     * Every notification uses this id, so a new one replaces the one already shown.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * With 0 stored, isSyncDue compares the full current clock against five days and so returns
     * true.
     */
    private static final long SYNC_NEVER = 0L;
    /**
     * 5 × 24 × 60 × 60 × 1000 = 432,000,000 ms.
     */
    private static final long SYNC_INTERVAL_ONE_UPDATE = 5L * 24L * 60L * 60L * 1000L;

    /**
     * Static, so jobs from any instance run one at a time; a job holds it for its whole run,
     * including the final 15-second sleep.
     */
    private static final Object LOCK = new Object();

    /**
     * Set when a job is queued and read by that job on the executor thread; a queued job whose
     * flag has been cleared returns without doing anything.
     */
    private volatile boolean syncPending = false;
    /**
     * True only on the requestSync path; it tells the job whether to close the store when it
     * finishes.
     */
    private volatile boolean syncRequested = false;
    /**
     * Stays false until the first successful sync, so every synchronize call before then queues a
     * job.
     */
    private boolean hasSynced = false;
    /**
     * Set by scheduleSync with true and consumed by the next synchronize call that queues a job.
     */
    private boolean forceSync = false;
    private PendingContribDatabase store = null;

    private final SyncHandler handler;

    private SerialExecutor executor;
    private final int flags;

    /* package */ ContribSync() {
        this.handler = new SyncHandler(this);
        this.executor = new SerialExecutor();
        // Bit 6 is set when AdManager has no provider, and bit 0 is always set, so the value is 65
        // without a provider and 1 with one.
        this.flags = (AdManager.getProvider() == null ? 1 : 0) << 6 | 1;
    }

    /**
     * Only creates the object; synchronize is what opens it.
     */
    public PendingContribDatabase getStore() {
        if (store == null) {
            store = new PendingContribDatabase();
        }
        return store;
    }

    /**
     * The handler waits 3 s before calling runSync, and each call replaces a delayed sync that is
     * still waiting.
     */
    public void scheduleSync(Context ctx, boolean syncViaGSM) {
        Log.d("NGHS_DICO", "CM synchronizeASAP " + syncViaGSM);
        if (syncViaGSM) { forceSync = true; }
        handler.scheduleDelayedSync(ctx);
    }

    /**
     * The flag is set before synchronize so that a job started for a store this call opens will
     * close that store afterwards.
     */
    public void requestSync(Context ctx) {
        syncRequested = true;
        synchronize(ctx, false);
    }

    /**
     * Reached from SyncHandler after the delay; clearing the flag leaves the store open after the
     * job.
     */
    public void runSync(Context context, boolean forceSync) {
        syncRequested = false;
        synchronize(context, forceSync);
    }

    private void synchronize(final Context ctx, boolean force) {
        Log.d("NGHS_DICO", "CM synchronize " + force);
        final PendingContribDatabase store = getStore();
        // Clearing syncRequested here means a job started by a call that found the store open
        // will not close it afterwards; a store this call opens is closed again after a request.
        if (!store.isOpen()) {
            store.open(ctx);
        } else {
            syncRequested = false;
        }
        // Any single condition queues a job, so a signed-in user, a non-empty last submission or
        // contributions still pending always lead to a sync.
        if (force || forceSync || !hasSynced || syncPending || AuthSession.getInstance().isSignedIn() || isSyncDue(ctx) || !StringUtils.isEmpty(getLastSubmission()) || store.hasPending()) {
            // Reset here so that one scheduleSync(ctx, true) forces only one job.
            forceSync = false;
            try {
                // Drops any delayed sync still waiting, so the handler does not queue a second job
                // just after this one.
                handler.cancelSync();
                startSyncJob(ctx);
            } catch (Exception e) {
                Log.d("NGHS_DICO", "nreg", e);
            }
        }
    }

    private void startSyncJob(Context ctx) {
        syncPending = true;
        // Held weakly so that a queued job does not keep the Context alive; if it has been
        // collected by the time the job runs, the job returns.
        final WeakReference<Context> ctxRef = new WeakReference<Context>(ctx);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("NGHS_DICO", "waiting for sync start thread " + Process.myTid());
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    synchronized (LOCK) {
                        Log.d("NGHS_DICO", "sync start job " + Process.myTid());
                        final Context ctx = ctxRef.get();
                        // A job queued while another was running ends here when that job finished
                        // with no further server updates, because it sets syncPending from
                        // isUpdated.
                        if ((ctx == null) || !syncPending) {
                            Log.d("NGHS_DICO", "sync cancelled job " + Process.myTid());
                            return;
                        }
                        // Legacy identifiers are moved into the store before the group is read
                        // below.
                        ensureIdentifiers(ctx);
                        String group = getGroup();
                        // When no group is stored, the group comes from GCM registration if Play
                        // Services are available, otherwise from ":?:" followed by two dashless
                        // UUIDs (3 + 32 + 32 = 67 characters); it is saved once.
                        if (StringUtils.isEmpty(group)) {
                            if (ConnectionResult.SUCCESS == GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx)) {
                                final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
                                group = gcm.register("YOUR_GCM_SENDER_ID");
                            } else {
                                group = ":?:" + UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                            }
                            setGroup(group);
                        }
                        PayloadBuilder pb = new PayloadBuilder();
                        SyncClient cl = new SyncClient();
                        // When the builder returns false, nothing is sent, and the store-closing
                        // or sleeping step at the end of the job is skipped.
                        if (!pb.buildPayload(ctx, ContribSync.this)) { return; }
                        String serverUrl = ctx.getString(R.string.server_push_url) + "?q4";
                        URL url = new URL(serverUrl);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("POST");
                        // Two minutes each for connecting and for reading.
                        con.setConnectTimeout(120000);
                        con.setReadTimeout(120000);
                        con.setUseCaches(false);
                        con.setDoOutput(true);
                        con.setDoInput(true);
                        // Exactly getPayloadLength bytes of the payload buffer are sent, matching
                        // the declared Content-Length.
                        con.setRequestProperty("Content-Length", Integer.toString(pb.getPayloadLength()));
                        con.getOutputStream().write(pb.getPayload(), 0, pb.getPayloadLength());
                        boolean pushSuccessful;
                        try {
                            // The order matters: cl.start reads the response, the three apply
                            // steps consume it, and cl.finish decides whether the identifiers and
                            // sync time are saved.
                            pushSuccessful = cl.start(con.getInputStream());
                            if (pushSuccessful) {
                                // applyPayload logs its own errors, but the two calls after it
                                // throw; an exception skips finish and goes to the outer catch
                                // after the client is closed.
                                applyPayload(ctx, cl);
                                applyDictionaryUpdates(pb, cl);
                                applyRevisions(cl);
                                pushSuccessful = cl.finish();
                                if (pushSuccessful) {
                                    // The server's session id and account name replace the stored
                                    // ones; commitPrefs then saves them together with the revision
                                    // and submission set in applyDictionaryUpdates.
                                    setUuid(cl.getSessionId());
                                    setUserId(cl.getAccountName());
                                    commitPrefs();
                                    markSyncTime(ctx);
                                    // When the server reports more updates, the job stays pending
                                    // and another sync is scheduled 3 s later.
                                    syncPending = cl.isUpdated();
                                    hasSynced = true;
                                    if (syncPending) {
                                        scheduleSync(ctx, false);
                                    }
                                }
                            }
                        } finally {
                            cl.close();
                        }
                        // If the push failed, hasSynced and the stored sync time are left
                        // unchanged, so the next synchronize call still queues a job.
                        Log.d("NGHS_DICO", "sync done thread " + Process.myTid() + " wc=" + syncRequested + " ps=" + pushSuccessful + " ur=" + syncPending);
                        // After an explicit request that opened the store, the store is closed.
                        // Otherwise the job sleeps 15 s while still holding LOCK, so later jobs
                        // start at least 15 s apart.
                        if (syncRequested) {
                            syncRequested = false;
                            final PendingContribDatabase store = getStore();
                            if (store != null) {
                                store.close();
                            }
                        } else {
                            Thread.sleep(15000);
                        }
                    }
                    Log.d("NGHS_DICO", "job done " + Process.myTid());
                } catch (Exception e) {
                    Log.d("NGHS_DICO", "tregr", e);
                }
            }
        });
    }

    /**
     * The server's note count is stored through BalanceStore; a failure is only logged, so the
     * sync continues.
     */
    private void applyPayload(Context ctx, SyncClient cl) {
        try {
            BalanceStore.getInstance(ctx).setTertiary(ctx, cl.getNoteCount());
        } catch (Exception e) {
            Log.d("NGHS_DICO", "scr", e);
        }
    }

    /**
     * All changes happen inside one store transaction, and setTransactionSuccessful is reached
     * only if every step before it returns. Statuses for the note ids sent are applied by index
     * only when the server sends the same count (three ids, three statuses); otherwise none are
     * applied. Server user notes become local entries, removed ones are purged, and the revision
     * and submission marks are updated.
     */
    private void applyDictionaryUpdates(PayloadBuilder pb, SyncClient cl) throws IOException {
        SyncClient.NoteIterator notes = cl.startUserNotes();
        final PendingContribDatabase store = getStore();
        store.beginTransaction();
        try {
            final long[] ids = pb.getNoteIds();
            if ((ids != null) && (cl.getNoteStatusCount() == ids.length)) {
                for (int j = 0; j < ids.length; j++) {
                    store.updateStatus(ids[j], cl.getNoteStatus(j), true);
                }
            }
            for (SyncClient.Note note : notes) {
                store.addLocalEntry(note.dicId, note.word, note.detail, note.isPublic);
            }
            store.purgeRemoved();
            // The revision is taken from the iterator's timestamp after the loop has consumed
            // every note.
            setLastRevision(Long.toString(notes.getTimestamp()));
            setLastSubmission(pb.getUserName());
            store.setTransactionSuccessful();
        } finally {
            store.endTransaction();
        }
    }

    /**
     * Writes public notes into their dictionaries, opening a writer each time the dictionary id
     * changes. For ids 4, 4, 7, one writer for 4 gets both notes and is finished with true when 7
     * arrives, and the writer for 7 is finished after the loop. Notes for unknown or read-only
     * dictionaries are skipped.
     */
    private void applyRevisions(SyncClient cl) throws IOException {
        SyncClient.NoteIterator notes = cl.startPublicNotes();
        int lastDict = -1;
        DictionaryDatabase.ContribWriter contribWriter = null;
        final DictionaryManager mgr = DictionaryManagerHolder.peekManager();
        // With no manager loaded the public notes are skipped and the method returns normally, so
        // the job still reaches cl.finish.
        if (mgr == null) {
            return;
        }
        try {
            for (SyncClient.Note note : notes) {
                if (note.dicId != lastDict) {
                    if (contribWriter != null) {
                        contribWriter.finish(true);
                        // already finished: must not be finished again if the next lookup fails
                        contribWriter = null;
                    }
                    final DictionaryDatabase dictionary = mgr.findEntryById(note.dicId);
                    if ((dictionary != null) && !dictionary.isReadOnly()) {
                        contribWriter = dictionary.openWriter();
                        contribWriter.begin();
                    } else {
                        contribWriter = null;
                    }
                    lastDict = note.dicId;
                }
                if (contribWriter != null) {
                    contribWriter.writeEntry(note.word, note.detail, note.label, note.timestamp, note.type);
                }
            }
            if (contribWriter != null) {
                contribWriter.finish(true);
            }
        } catch (Throwable err) {
            if (contribWriter != null) {
                contribWriter.finish(false);
            }
            throw new RuntimeException(err);
        }
    }

    /**
     * True when the last recorded sync is more than five days old.
     */
    private boolean isSyncDue(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        long lastTime = prefs.getLong(PREF_KEY_UPDATEWITHTIME, SYNC_NEVER);
        return System.currentTimeMillis() - lastTime > SYNC_INTERVAL_ONE_UPDATE;
    }

    /**
     * After a reset, isSyncDue returns true, so the next synchronize call queues a job.
     */
    public static void resetSyncTime(Context ctx) { saveSyncTime(ctx, SYNC_NEVER); }

    private static void markSyncTime(Context ctx) { saveSyncTime(ctx, System.currentTimeMillis()); }

    private static void saveSyncTime(Context ctx, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putLong(PREF_KEY_UPDATEWITHTIME, value).apply();
    }

    public static void showNotification(Context ctx, String title, String message, String url) {
        url = StringUtils.nullToEmpty(url);
        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent resultIntent;
        if (StringUtils.isEmpty(url) || url.startsWith("dic://")) {
            resultIntent = new Intent(ctx, AppUtils.findAppClass());
            resultIntent.setAction(Intent.ACTION_MAIN);
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final String[] split = url.split("/");
            if (split.length >= 3) {
                try {
                    resultIntent.putExtra("dicID", Integer.parseInt(split[2]));
                } catch (Exception ignore) {}
            }
            if (split.length >= 4) {
                resultIntent.putExtra("keyword", split[3]);
            }
        } else {
            resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means that each new notification updates the
        // extras of the one PendingIntent.
        final PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.icon_notif).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setAutoCancel(true).setContentText(message).setContentIntent(contentIntent);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Sends a GET request on a new thread and reads the response code so the request completes;
     * every error is ignored and nothing is returned.
     */
    public static void pingUrl(final String url) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        URL urlObj = new URL(url);
                        HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
                        con.setRequestMethod("GET");
                        con.setUseCaches(false);
                        con.connect();
                        con.getResponseCode();
                    } catch (Exception ignore) {}
                }
            }).start();
        } catch (Exception ignore) {}
    }

    /**
     * Each identifier is filled from its legacy source only when it is null, so an empty stored
     * value is kept. The uuid file is deleted after it has been read, and all values are saved
     * together at the end.
     */
    private void ensureIdentifiers(Context ctx) {
        if (getUuid() == null) {
            setUuid(readUuidFile());
            File f = getUuidFile();
            if ((f != null) && f.canRead()) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
        if (getUserId() == null) {
            setUserId(getLegacyUserId(ctx));
        }
        if (getGroup() == null) {
            setGroup(getLegacyGcmRegId(ctx));
        }
        commitPrefs();
    }

    public String getUuid() {
        return getCmPref(PREF_KEY_UUID);
    }

    private void setUuid(String value) {
        putCmPref(PREF_KEY_UUID, value);
    }

    public String getUserId() {
        return getCmPref(PREF_KEY_USERID);
    }

    private void setUserId(String value) {
        putCmPref(PREF_KEY_USERID, value);
    }

    public String getGroup() {
        return getCmPref(PREF_KEY_GROUP);
    }

    private void setGroup(String value) {
        putCmPref(PREF_KEY_GROUP, value);
    }

    public String getLastRevision() {
        return getCmPref(PREF_KEY_LASTREV);
    }

    private void setLastRevision(String value) {
        putCmPref(PREF_KEY_LASTREV, value);
    }

    public String getLastSubmission() {
        return getCmPref(PREF_KEY_LASTSUB);
    }

    private void setLastSubmission(String value) {
        putCmPref(PREF_KEY_LASTSUB, value);
    }

    // Compatibility

    @Deprecated
    public String readUuidFile() {
        String uuid = null;
        try {
            synchronized (ContribSync.class) {
                File uuidFile = getUuidFile();
                if (uuidFile != null) {
                    final FileInputStream is = new FileInputStream(uuidFile);
                    final byte[] buf = new byte[64];
                    final int read = is.read(buf);
                    is.close();
                    uuid = new String(buf, 0, read);
                    Log.d("NGHS_DICO", "uuid from " + uuidFile + ": " + uuid);
                }
            }
        } catch (Exception ignore) {
        }
        return uuid;
    }

    @Deprecated
    public static boolean consumeFirstRunFlag(Context ctx) {
        boolean wasSet = true;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (!prefs.contains(PREF_KEY_FIRSTCNTRBTABUG)) {
            wasSet = false;
            prefs.edit().putBoolean(PREF_KEY_FIRSTCNTRBTABUG, true).apply();
        }
        return wasSet;
    }

    @Deprecated
    public String getLegacyUserId(Context ctx) {
        String userId = getCmPref(PREF_KEY_USERID);
        if (userId == null) {
            userId = PreferenceManager.getDefaultSharedPreferences(ctx).getString("cc_userid", null);
        }
        return userId;
    }

    @Deprecated
    public static File getUuidFile() {
        final DictionaryManager mgr = DictionaryManagerHolder.peekManager();
        return (mgr == null) ? null : new File(mgr.getDicPath(), "contrib.id");
    }

    @Deprecated
    public static String getLegacyGcmRegId(Context ctx) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString("gcm_reg_" + AppUtils.getPackageInfo(ctx).versionCode, null);
    }

    private void putCmPref(String key, String value) {
        getStore().setMeta("cm_" + key, value);
    }

    private String getCmPref(String key) {
        return getStore().getMeta("cm_" + key);
    }

    /**
     * The set methods above only stage values; saveMeta is what persists them.
     */
    private void commitPrefs() {
        getStore().saveMeta();
    }

    public int getFlags() {
        return flags;
    }

    /**
     * The flag a queued job needs in order to run: once it is cleared, the job is cancelled.
     */
    public boolean isSyncPending() {
        return syncPending;
    }
}
