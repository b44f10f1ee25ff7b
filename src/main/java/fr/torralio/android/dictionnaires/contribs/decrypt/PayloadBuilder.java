/*
 * Turns a sync request into newline-separated text, deflates it and passes the compressed bytes
 * through DecryptingInputStream.decrypt. buildPayload writes the account fields, client and device
 * details, a dictionary-state line from buildDictionaryState and the session fields. It then
 * writes every pending contribution, reading them and updating their status inside one store
 * transaction. The contribution IDs, the user name, the byte array and its valid length are kept
 * in fields for the getters. getPayload and getPayloadLength stay null and 0 unless a call has
 * returned true.
 */
package fr.torralio.android.dictionnaires.contribs.decrypt;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import fr.torralio.android.util.ObjectUtils;
import fr.torralio.android.util.Shuffler;
import fr.torralio.android.util.StringUtils;
import fr.torralio.android.dictionnaires.AppUtils;
import fr.torralio.android.dictionnaires.Settings;
import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.dictionnaires.contribs.ContribSync;
import fr.torralio.android.dictionnaires.contribs.PendingContribDatabase;
import fr.torralio.android.dictionnaires.contribs.auth.AuthSession;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryDatabase;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryInfo;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManager;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManagerHolder;

import java.util.zip.Deflater;

public class PayloadBuilder {
    /**
     * Sized for the worst case of deflate, so only the first payloadLength bytes are meaningful.
     */
    private byte[] payload = null;
    private int payloadLength = 0;
    /**
     * Row IDs of the contributions written into the payload, in cursor order; set even when
     * buildPayload later returns false.
     */
    private long[] noteIds = null;
    private String userName = null;

    /**
     * Returns the ids, then '|', then the versions, each list opened by ';' and each entry
     * followed by ';'. For example, dictionary 3 at revision 12 and a read-only dictionary 7 give
     * ";3;7;|;12;-1;", or ";7;3;|;-1;12;" after shuffling. No manager, no context, no entries or
     * any exception all give ";|;".
     */
    private String buildDictionaryState(Context context) {
        DictionaryManager dm = DictionaryManagerHolder.peekManager();
        if (dm == null || context == null) {
            return ";|;";
        }
        try {
            boolean showContribs = Settings.isContribShown(context);

            StringBuilder allIds = new StringBuilder(";");
            StringBuilder allVersions = new StringBuilder(";");

            int dictionariesCount = dm.getEntryCount();
            DictionaryDatabase[] allDictionaries = new DictionaryDatabase[dictionariesCount];
            for (int i = 0; i < dictionariesCount; i++) {
                allDictionaries[i] = dm.getEntry(i);
            }

            // shuffle array
            Shuffler.shuffle(allDictionaries);

            // fill
            for (int i = 0; i < dictionariesCount; i++) {
                DictionaryDatabase dictionary = allDictionaries[i];
                DictionaryInfo di = dictionary.getInfo();
                allIds.append(di.getId()).append(';');
                // A real sync revision is sent only when contributions are shown in settings, the
                // dictionary has contributions and it is writable; every other case sends -1.
                if (showContribs && di.hasContribs() && !dictionary.isReadOnly()) {
                    allVersions.append(di.getSyncRev());
                } else {
                    allVersions.append(-1);
                }
                allVersions.append(';');
            }
            allIds.append('|').append(allVersions);
            return allIds.toString();
        } catch (Exception e) {
            // A failure returns the same ";|;" as a missing manager, so the receiver cannot tell
            // the two apart.
            Log.d("EXAMPLE_DICO", "rbbdl", e);
        }
        return ";|;";
    }

    /**
     * Returns false if the sync is no longer pending once the contributions have been read. By
     * then their status updates are committed and noteIds and userName are set, but payload and
     * payloadLength are left as they were.
     */
    public final boolean buildPayload(Context context, ContribSync sync) {
        final String sync_id = sync.getUserId();
        final String password = sync.getGroup();

        StringBuilder out = new StringBuilder();
        // truncate both caps the length and turns newlines into spaces, so each field stays on
        // exactly one line. The group goes through sanitize instead, which keeps its full length.
        out.append(TextUtils.truncate(sync_id, 64)).append('\n');
        out.append(TextUtils.sanitize(password)).append('\n');
        out.append(TextUtils.truncate(Settings.getClientId(context), 64)).append('\n');
        out.append(Settings.getClientInfo(context)).append('\n');
        out.append(AppUtils.getPackageInfo(context).versionCode).append('\n');
        out.append(sync.getLastRevision()).append('\n');
        out.append(Build.VERSION.SDK_INT).append('\n');
        out.append(buildDictionaryState(context)).append('\n');
        out.append(context.getString(R.string.lg)).append('\n');

        AuthSession authSession = AuthSession.getInstance();
        userName = authSession.isSignedIn() ? authSession.getEmail() : "";
        final String actualSessionInfo = buildSessionInfo(authSession);

        // The stored UUID is reused only when the last submission was made under the current user
        // name; otherwise "0" is sent.
        String sessionId = ObjectUtils.equal(sync.getLastSubmission(), userName)
                ? sync.getUuid() : "0";

        out.append(TextUtils.truncate(userName, 64)).append('\n');
        out.append(TextUtils.truncate(actualSessionInfo, 128)).append('\n');
        out.append(sessionId).append('\n');

        // begin atomic block
        final PendingContribDatabase pendingContribs = sync.getStore();
        // Reading the rows and changing their status share one transaction, and it is marked
        // successful only after the loop ends. A throw inside the loop reaches endTransaction
        // without that mark.
        pendingContribs.beginTransaction();
        try {
            Cursor cursor = pendingContribs.getPendingRequests();

            // The count goes out before the rows so the reader knows how many four-line groups
            // follow. Columns used: 0 id, 1 word, 2 and 3 integers, 5 detail.
            int cnt = cursor.getCount();
            noteIds = new long[cnt];

            out.append(cnt).append('\n');
            cursor.moveToFirst();
            for (int i = 0; i < cnt; i++) {
                final String word = TextUtils.truncate(cursor.getString(1), 64);
                final String detail = TextUtils.truncate(cursor.getString(5), 8192);

                noteIds[i] = cursor.getLong(0);

                out.append(word).append('\n');
                out.append(cursor.getInt(2)).append('\n');
                out.append(cursor.getInt(3)).append('\n');
                out.append(detail).append('\n');

                // Each row that is written gets status 61457 as part of the same transaction.
                pendingContribs.updateStatus(noteIds[i], 61457, false);

                cursor.moveToNext();
            }
            cursor.close();
            pendingContribs.setTransactionSuccessful();
        } finally {
            pendingContribs.endTransaction();
        }

        // if sync was cancelled, don't do any of the remaining part
        if (!sync.isSyncPending()) {
            Log.d("EXAMPLE_DICO", "sync cancelled2 thread " + Process.myTid());
            return false;
        }


        // to simplify parsing, the result is terminated by this marker
        out.append("15477560306b").append('\n');


        // getBytes with no argument uses the platform default charset.
        final byte[] buffer = out.toString().getBytes();
        // Worked size: a 1000-byte buffer gives (int)(1001.0 + 12.0) + 1 = 1014 bytes. That room
        // lets a single deflate call below hold all the output.
        byte zip[] = new byte[(int) (buffer.length * 1.001F + 12.0) + 1];
        // worst-case size of the deflated output
        {
            Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
            d.setInput(buffer);
            d.finish();
            // Because finish was called first, one deflate call drains the input; its return value
            // is the count of bytes written into zip.
            payloadLength = d.deflate(zip);
            d.end();
        }
        // The same array is stored in payload afterwards, so callers get zip exactly as this call
        // leaves it.
        DecryptingInputStream.decrypt(zip, payloadLength);

        payload = zip;

        return true;
    }

    /**
     * Construit une chaine composite pour identifier l'utilisateur connecté.
     *
     * @param session
     * @return la chaine composite "[userToken];?;[displayName]", ou une chaine vide sans jeton
     */
    private static String buildSessionInfo(AuthSession session) {
        final String userToken = session.getUserToken();
        if (StringUtils.isEmpty(userToken)) {
            return "";
        }
        final String displayName = session.getDisplayName();

        return userToken + ";?;" + displayName;
    }

    public String getUserName() {
        return userName;
    }

    public final byte[] getPayload() {
        return payload;
    }

    public final int getPayloadLength() {
        return payloadLength;
    }

    public long[] getNoteIds() {
        return noteIds;
    }
}
