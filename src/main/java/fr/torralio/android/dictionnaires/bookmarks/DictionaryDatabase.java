/*
 * Wraps one SQLite dictionary file. A constructor opens the file, falling back to read-only when
 * allowed, and fills a DictionaryInfo from the dicmeta name/value rows or writes one into them. It
 * then makes sure the diccontrib notes table exists. A search runs on an AsyncTask that normalizes
 * each key, then queries dicentry, the shared contribs store and, optionally, diccontrib,
 * reporting each match to a SearchListener and optionally building HTML. ContribWriter stores
 * synced notes inside one transaction, called begin, then writeEntry per note, then finish. The
 * volatile searching flag makes suggestion queries return an empty cursor while a search runs.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import fr.torralio.android.dictionnaires.bookmarks.DictionaryInfo.ContentFormat;
import fr.torralio.android.dictionnaires.contribs.ContribSync;
import fr.torralio.android.dictionnaires.contribs.ContribSyncHolder;
import fr.torralio.android.util.FastRandom;
import fr.torralio.android.util.HtmlUtils;
import fr.torralio.android.util.ListSerializer;
import fr.torralio.android.util.StringUtils;
import fr.torralio.android.util.db.EmptyCursor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Represents a single dictionary.
 */
public class DictionaryDatabase implements DatabaseErrorHandler {

    /**
     * Text placed inside the report link that appendEntry adds for each entry whose noteId is zero
     * or more; it is public and static so it can be set from outside.
     */
    public static String reportLabel = "report";

    private SQLiteDatabase database;
    private DictionaryInfo info;
    private Locale locale;
    private String path;
    private boolean readOnly;
    /**
     * Written by DictSearchTask on its worker thread and read by the suggest methods on other
     * threads, hence volatile.
     */
    volatile boolean searching = false;

    /**
     * Callbacks run on the main thread through AsyncTask. onStart comes once before any entry,
     * onEntry once per match, and onFinish last with the success flag and the built text, which is
     * null when nothing matched or no text was requested.
     */
    public static interface SearchListener {
        public void onStart(final DictionaryDatabase dict);

        public void onEntry(final DictionaryDatabase dict, final String word, final String def, final String author);

        public void onFinish(final DictionaryDatabase dict, final boolean result, final CharSequence definition);
    }

    /**
     * Calls must go begin, any number of writeEntry, then finish exactly once: begin opens the
     * transaction that finish ends. The statements are compiled on first use and closed in finish,
     * so one writer can run several batches.
     */
    public static class ContribWriter {
        private final DictionaryDatabase dictionary;
        private final SQLiteDatabase db;
        private SQLiteStatement insertStatement = null;
        private SQLiteStatement deleteStatement = null;

        /**
         * Starts from the stored revision in begin and is updated by each writeEntry; it reaches
         * dicmeta and DictionaryInfo only when finish succeeds.
         */
        private long syncRev = 0;
        private String syncCookie;
        private final Scrambler scrambler = new Scrambler();
        @SuppressLint("TrulyRandom")
        private static final SecureRandom random = new SecureRandom();

        private ContribWriter(final DictionaryDatabase dictionary) {
            this.dictionary = dictionary;
            this.db = dictionary.getDatabase();
        }
        
        /**
         * When the dictionary has no sync cookie yet, a random one is made and written under
         * cookie2 inside the open transaction, so it commits or rolls back together with the
         * notes. The cookie keys the scrambler used by insertContrib; the search side decodes
         * notes with the sync cookie taken from DictionaryInfo, which finish updates.
         */
        public void begin() {
            db.beginTransactionNonExclusive();

            final DictionaryInfo info = dictionary.getInfo();
            syncRev = info.getSyncRev();
            syncCookie = info.getSyncCookie();
            if (StringUtils.isEmpty(syncCookie)) {
                syncCookie = newToken();
                dictionary.putMeta("cookie2", syncCookie);
            }
            scrambler.setKey(syncCookie);
        }
        
        /**
         * A definition equal to the removal marker deletes the note with that id; any other
         * definition inserts the note or replaces it by noteid. In both cases noteRev is folded
         * into syncRev through FastRandom.maxLong.
         */
        public void writeEntry(final String key, final String def, final String author, long noteRev, final int noteId) {
            // removal tag
            if ("<!--DICC:RMTAG-->".equals(def)) {
                deleteContrib(noteId);
            } else {
                // note : blob = utf8-encoded string
                insertContrib(noteId, key, def, author);
            }
            syncRev = FastRandom.maxLong(noteRev, syncRev);
        }
        
        /**
         * On success the syncrev row is written before the transaction is marked successful, so it
         * is part of the commit; DictionaryInfo is updated only after that, so an exception from
         * putMetaLong leaves info unchanged and the finally block rolls back. On failure
         * endTransaction without success discards every entry and the cookie2 row written by
         * begin. Both paths close and clear the statements.
         */
        public void finish(boolean success) {
            if (success) {
                try {
                    final DictionaryInfo info = dictionary.getInfo();
                    dictionary.putMetaLong("syncrev", syncRev);
                    db.setTransactionSuccessful();
                    info.setSyncRev(syncRev);
                    info.setSyncCookie(syncCookie);
                    Log.d("NGHS_DICO", "dic" + info.getId() + " updated to " + syncRev);
                } finally {
                    db.endTransaction();
                    if (deleteStatement != null) deleteStatement.close();
                    deleteStatement = null;
                    if (insertStatement != null) insertStatement.close();
                    insertStatement = null;
                }
            } else {
                db.endTransaction();
                if (deleteStatement != null) deleteStatement.close();
                deleteStatement = null;
                if (insertStatement != null) insertStatement.close();
                insertStatement = null;
            }
        }

        /**
         * The definition is stored as a blob: its bytes are transformed in place by the scrambler
         * seeded with noteId. appendMatches reverses this with the noteid read from the row and
         * decodes UTF-8, so the seed here must be the same id as the one bound to column 1.
         */
        private void insertContrib(final int noteId, final String key, final String def, final String author) {
            if (insertStatement == null)
                insertStatement = db.compileStatement("INSERT OR REPLACE INTO diccontrib (noteid, key, def, author) VALUES (?,?,?,?);");
            final byte[] defBlob = def.getBytes();
            scrambler.seed(noteId);
            scrambler.transform(defBlob);
            final String nkey = normalizeKey(key);

            insertStatement.clearBindings();
            insertStatement.bindLong(1, noteId);
            insertStatement.bindString(2, nkey);
            insertStatement.bindBlob(3, defBlob);
            // An empty author and the two marker values that the search itself assigns to
            // dictionary and store entries are stored as NULL.
            if (StringUtils.isEmpty(author) || "::ba".equals(author) || "::la".equals(author)) {
                insertStatement.bindNull(4);
            } else {
                insertStatement.bindString(4, author);
            }
            insertStatement.execute();
        }

        private void deleteContrib(final int noteId) {
            if (deleteStatement == null)
                deleteStatement = db.compileStatement("DELETE FROM diccontrib WHERE noteid= ?;");
            deleteStatement.clearBindings();
            deleteStatement.bindLong(1, noteId);
            deleteStatement.execute();
        }

        /**
         * A null key becomes empty; otherwise the key is trimmed and lowercased in the dictionary
         * locale, for example "  Chat " gives "chat". Search lowercases in the same locale, so
         * equality queries find these rows.
         */
        private String normalizeKey(final String sKey) {
            return StringUtils.nullToEmpty(sKey).trim().toLowerCase(dictionary.getLocale());
        }

        /**
         * Two random longs in unpadded hex, so the token is 2 to 32 hex characters long.
         */
        private static String newToken() {
            return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        }
    }

    /**
     * Any failure in read-write mode is retried read-only only when allowFallbackROOpen is set;
     * otherwise it propagates. readOnly records the mode that succeeded.
     */
    private void open(final String path, final boolean allowFallbackROOpen) {
        try {
            openDatabase(path, SQLiteDatabase.OPEN_READWRITE);
            readOnly = false;
        } catch (final Exception ex) {
            if (allowFallbackROOpen) {
                Log.d("NGHS_DICO", "error opening " + path + " trying RO", ex);
                openDatabase(path, SQLiteDatabase.OPEN_READONLY);
                readOnly = true;
            } else {
                throw ex;
            }
        }
    }

    /**
     * path is set before opening because onCorruption, registered here as the error handler, uses
     * it. From Jelly Bean on, write-ahead logging is requested by a flag; on older releases it is
     * turned on after the open.
     */
    private void openDatabase(final String path, final int mode) {
        this.path = path;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            database = SQLiteDatabase.openDatabase(path, null, mode | SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING, this);
        } else {
            database = SQLiteDatabase.openDatabase(path, null, mode | SQLiteDatabase.NO_LOCALIZED_COLLATORS, this);
            database.enableWriteAheadLogging();
        }

    }

    /**
     * The locale comes from langFrom, with "_wa" mapped to French; it drives key lowercasing and
     * heading uppercasing. Failures creating the notes table or index, such as on a read-only
     * file, are only logged.
     */
    private void initialize() {
        String s = info.getLangFrom();
        if ("_wa".equals(s)) s = "fr";
        try {
            locale = new Locale(s);
        } catch (final Throwable ignored) {
            locale = Locale.ENGLISH;
        }
        try {
            // key uses BINARY collation, so matching is case-sensitive; keys are lowercased on
            // write and search for that reason.
            database.execSQL("CREATE TABLE IF NOT EXISTS `diccontrib` (`noteid` INTEGER PRIMARY KEY,`key` TEXT NOT NULL COLLATE BINARY,`def` BLOB NOT NULL,`author` TEXT);");
            database.execSQL("CREATE INDEX IF NOT EXISTS `idx_contrib_key` ON `diccontrib`(`key`);");
        } catch (final Throwable t) {
            Log.w("NGHS_DICO", "init", t);
        }
    }

    public final boolean isReadOnly() {
        return readOnly;
    }

    public ContribWriter openWriter() {
        return new ContribWriter(this);
    }
    
    /**
     * Every dicmeta row is read. A row whose value fails to parse is logged and skipped, so the
     * other rows still load.
     */
    public DictionaryDatabase(final String path) {
        open(path, true);

        // read meta
        final Cursor c = database.rawQuery("SELECT name,value FROM dicmeta", null);
        info = new DictionaryInfo();
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop does
        // not run.
        c.moveToFirst();
        String surls = null;
        while (!c.isAfterLast()) {
            try {
                final String key = c.getString(0);
                final String value = c.getString(1);

                if ("copyright".equals(key)) {
                    info.setCopyright(value);
                } else if ("size".equals(key)) {
                    info.setSize(Integer.parseInt(value));
                } else if ("entryCount".equals(key)) {
                    info.setEntryCount(Integer.parseInt(value));
                } else if ("id".equals(key)) {
                    info.setId(Integer.parseInt(value));
                } else if ("url".equals(key)) {
                    info.setUrl(value);
                } else if ("mirrors".equals(key)) {
                    surls = value;
                } else if ("name".equals(key)) {
                    info.setName(value);
                } else if ("defformat".equals(key)) {
                    info.setFormat(value);
                } else if ("version".equals(key)) {
                    info.setVersion(Integer.parseInt(value));
                } else if ("cookie".equals(key)) {
                    info.setCookie(value);
                } else if ("langFrom".equals(key)) {
                    info.setLangFrom(value);
                } else if ("langTo".equals(key)) {
                    info.setLangTo(value);
                } else if ("syncrev".equals(key)) {
                    info.setSyncRev(Long.parseLong(value));
                } else if ("cookie2".equals(key)) {
                    info.setSyncCookie(value);
                }
            } catch (Exception ex) {
                Log.w("NGHS_DICO", "DS Invalid meta for " + path, ex);
            }
            c.moveToNext();
        }
        // Without a mirrors row the single url is parsed as the list. getUrl gives the explicit
        // url, else the first weighted url, else "".
        if (surls == null) surls = info.getUrl();
        // Identity converter: each serialized token is kept as a plain string.
        ListSerializer.parse(surls, info.getUrls(), new ListSerializer.Converter<String, String>() {

            @Override
            public String convert(String token) {
                return token;
            }
        });
        c.close();
        initialize();
    }

    /**
     * Use for creating new DicoDatabase objects
     */
    public DictionaryDatabase(final String path, final DictionaryInfo info) {
        this.info = info;
        // This call should never create a new database.
        // By setting allowFallbackROOpen to false, a failure to open throws an exception.
        open(path, false);
        try {
            database.beginTransactionNonExclusive();
            putMeta("name", info.getName());
            putMeta("copyright", info.getCopyright());
            putMetaInt("size", info.getSize());
            putMetaInt("entryCount", info.getEntryCount());
            putMetaInt("id", info.getId());
            putMeta("url", info.getUrl());
            putMeta("mirrors", ListSerializer.serialize(info.getUrls()));
            putMeta("langFrom", info.getLangFrom());
            putMeta("langTo", info.getLangTo());
            // defaults
            info.setFormat(getMeta("defformat", null));
            info.setCookie(getMeta("cookie", null));
            info.setSyncCookie(getMeta("cookie2", null));
            info.setSyncRev(getMetaLong("syncrev", 0));
            info.setVersion(getMetaInt("version", 0));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        initialize();
    }

    /**
     * A null listener or key starts nothing, and no callback runs. searchSyncKey controls whether
     * notes are searched, and buildResult controls whether HTML is built.
     */
    public void search(final String key, final SearchListener listener, final boolean searchSyncKey, final boolean buildResult) {
        if (listener == null || key == null) return;
        new DictSearchTask(listener, buildResult, searchSyncKey).execute(key);
    }

    /**
     * Closes the database.
     */
    public void close() {
        try {
            database.close();
        } catch (final Throwable t) {
            Log.w("NGHS_DICO", "cl", t);
        }
    }

    /**
     * Prefix suggestions: "ch" becomes GLOB "ch*" and returns up to 16 distinct keys, with id
     * aliased to _id for cursor adapters. s is not normalized, so GLOB wildcards in it act as
     * patterns. While a search runs, for null or empty input, or on error, the shared empty cursor
     * is returned.
     */
    public Cursor suggestEntries(final String s) {
        try {
            if (!searching && s != null && s.length() != 0) {
                final String pattern = "SELECT id AS _id, key  FROM dicentry WHERE key GLOB ? GROUP BY key LIMIT 16";
                final String key = s + "*";
                return database.rawQuery(pattern, new String[]{key});
            }
        } catch (final Exception ex) {
            android.util.Log.w("NGHS_DICO", "gsc", ex);
        }
        return EmptyCursor.EMPTY;
    }

    /**
     * Same as suggestEntries but over the notes table, with noteid as _id.
     */
    public Cursor suggestContribs(final String s) {
        try {
            if (!searching && s != null && s.length() != 0) {
                final String pattern = "SELECT noteid AS _id, key  FROM diccontrib WHERE key GLOB ? GROUP BY key LIMIT 16";
                final String key = s + "*";
                return database.rawQuery(pattern, new String[]{key});
            }
        } catch (final Exception ex) {
            android.util.Log.w("NGHS_DICO", "gscc", ex);
        }
        return EmptyCursor.EMPTY;
        
    }
    
    public final String getPath() {
        return path;
    }

    /**
     * Package-private so that ContribWriter shares this connection and its transactions.
     */
    final SQLiteDatabase getDatabase() {
        return database;
    }
    
    /**
     * Replaces by deleting any row with the name and then inserting; callers wrap it in a
     * transaction so both steps commit together.
     */
    private void putMeta(final String name, final String value) {
        final ContentValues cv = new ContentValues();
        // name is the pk
        cv.clear();
        cv.put("name", name);
        cv.put("value", value);
        database.delete("dicmeta", "name=?", new String[]{name});
        database.insert("dicmeta", null, cv);
    }

    private void putMetaInt(final String name, final int value) {
        putMeta(name, Integer.toString(value));
    }

    private void putMetaLong(final String name, final long value) {
        putMeta(name, Long.toString(value));
    }

    /**
     * The first matching row's value is returned, or defaultValue when no row exists; a stored
     * NULL value comes back as null.
     */
    public final String getMeta(final String name, final String defaultValue) {
        String retValue = defaultValue;
        final Cursor c = database.rawQuery("SELECT value FROM dicmeta WHERE name = ?", new String[]{name});
        c.moveToFirst();
        if (!c.isAfterLast()) {
            retValue = c.getString(0);
        }
        c.close();
        return retValue;
    }


    /**
     * The stored text is trimmed before parsing, so " 12 " gives 12; a missing or unparsable value
     * gives defaultValue.
     */
    public final int getMetaInt(final String name, final int defaultValue) {
        final String retValue = getMeta(name, null);
        int retValueInt = defaultValue;
        if (retValue != null) {
            try {
                retValueInt = Integer.parseInt(retValue.trim());
            } catch (final NumberFormatException ignored) {
            }
        }
        return retValueInt;
    }

    /**
     * Same rules as getMetaInt, for long values such as syncrev.
     */
    public final long getMetaLong(final String name, final long defaultValue) {
        final String retValue = getMeta(name, null);
        long retValueLong = defaultValue;
        if (retValue != null) {
            try {
                retValueLong = Long.parseLong(retValue.trim());
            } catch (final NumberFormatException ignored) {
            }
        }
        return retValueLong;
    }


    public final DictionaryInfo getInfo() {
        return info;
    }

    /**
     * Returns the name of the dic.
     *
     * @return A String containing the name of the dic as read from the file.
     */
    public final String getName() {
        return info.getName();
    }


    /**
     * SQL-style wildcards are turned into GLOB ones: % becomes *, and _, the currency sign and ~
     * become ?. For example, " Ch_t% " gives "ch?t*".
     */
    public String normalize(final String s) {
        return s.trim().replace('%', '*').replace('_', '?').replace('\u00a4', '?').replace('~', '?').toLowerCase(locale);
    }
    
    /**
     * All wildcard forms are checked, both before and after conversion, so the result is the same
     * on raw or normalized input.
     */
    public static boolean hasWildcards(final String normalized) {
        return normalized != null && (normalized.contains("*") || normalized.contains("?") || normalized.contains("_") || normalized.contains("%") || normalized.contains("\u00a4") || normalized.contains("~"));
    }

    public final Locale getLocale() {
        return locale;
    }
    
    /**
     * A progress publish with no values signals start, and one with three values signals an entry.
     * result is written on the worker thread and read in onPostExecute.
     */
    private class DictSearchTask extends AsyncTask<String, String, Boolean> {
        private final SearchListener listener;
        private final boolean buildResult;
        private final boolean searchCookie;

        /**
         * Stays null unless buildResult is set and at least one entry matched.
         */
        private volatile CharSequence result = null;

        /**
         * Strips href attributes pointing at http or https addresses from non-bookmark entries;
         * the link tag itself stays.
         */
        private final Pattern hrefPattern = Pattern.compile("href=\"http[^\"]*\"");

        public DictSearchTask(final SearchListener listener, final boolean buildResult, final boolean searchCookie) {
            this.listener = listener;
            this.buildResult = buildResult;
            this.searchCookie = searchCookie;
        }

        /**
         * GLOB is used when the key has wildcards, equality otherwise, capped at 128 rows per
         * table per key. Dictionary rows get the constant author '::ba' so that column 3 has the
         * same meaning for both tables.
         */
        private Cursor queryKeys(final String key, final boolean dic) {
            final boolean wc = hasWildcards(key);
            final String query = dic ? (wc ?
                    "SELECT id,key,def,'::ba' FROM dicentry WHERE key GLOB ? LIMIT 128"
            : "SELECT id,key,def,'::ba' FROM dicentry WHERE key = ? LIMIT 128"): (wc ?
                    "SELECT noteid,key,def,author FROM diccontrib WHERE key GLOB ? LIMIT 128" :
                    "SELECT noteid,key,def,author FROM diccontrib WHERE key = ? LIMIT 128");
            return database.rawQuery(query, new String[]{key});
        }

        /**
         * When a cookie is given, column 2 is a blob that is unscrambled per row with its noteid
         * as seed and decoded as UTF-8; otherwise it is read as text. A row whose decoding fails
         * is skipped.
         */
        private void appendMatches(final String key, final boolean dic, final StringBuilder result, final DictionaryInfo.ContentFormat format, final String cookieKey) {
            final Scrambler decode;
            // A cookie of one character or less is treated as no cookie.
            if (cookieKey != null && cookieKey.length() > 1) {
                decode = new Scrambler();
                decode.setKey(cookieKey);
            } else {
                decode = null;
            }
            final Cursor c = queryKeys(key, dic);
            String word, def;
            int noteId;
            c.moveToFirst();
            while (!c.isAfterLast()) {
                noteId = c.getInt(0);
                word = c.getString(1);
                if (decode == null) {
                    def = c.getString(2); //utf16
                } else {
                    final byte[] buf = c.getBlob(2);
                    decode.seed(noteId);
                    decode.transform(buf);
                    def = null;
                    try {
                        def = new String(buf, "UTF-8"); //utf8
                    } catch (final UnsupportedEncodingException e) {
                        Log.w("NGHS_DICO", "", e);
                    }
                }
                if (def != null) {
                    appendEntry(result, word, def, c.getString(3), format, noteId);
                }
                c.moveToNext();
            }
            c.close();
        }

        /**
         * searching is raised for the whole run and cleared in finally even on failure. Any
         * throwable is logged and gives false, leaving result null.
         */
        @Override
        protected Boolean doInBackground(final String... keys) {
            searching = true;
            try {
                final DictionaryInfo info = getInfo();
                final StringBuilder csb = new StringBuilder();
                final ContribSync contribSync = ContribSyncHolder.getInstance();
                Cursor cursor;
                String normalized, word, def, author, cookieKey;

                // Publishing with no values triggers onStart before any entry.
                publishProgress();
                
                for (final String key : keys) {
                    normalized = normalize(key);

                    // ok, start searching
    
                    // 1. local database entries
                    appendMatches(normalized, true, csb, info.getFormat(), info.getCookie());
                    // 2. entries from the contribs store
                    cursor = contribSync.getStore().findByGlob(DictionaryDatabase.this, normalized);
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        word = cursor.getString(1);
                        def = cursor.getString(5);
                        author = "::la";
                        appendEntry(csb, word, def, author, ContentFormat.HTML, -1);
                        cursor.moveToNext();
                    }
                    cursor.close();
                    
                    // Notes
                    cookieKey = info.getSyncCookie();
                    // Notes are searched only when requested and when a sync cookie exists,
                    // because they cannot be decoded without it.
                    if (searchCookie && !StringUtils.isEmpty(cookieKey)) {
                        appendMatches(normalized, false, csb, ContentFormat.HTML, cookieKey);
                    }

                }

                if (buildResult) {
                    // When no match added text, result is null rather than an empty spanned
                    // string.
                    if (csb.length() == 0) {
                        result = null;
                    } else {
                        result = HtmlUtils.toSpanned(csb.toString());
                    }
                }
                return true;
            } catch (final Throwable e) {
                Log.w("NGHS_DICO", "DicSearchTask::doInBackground()", e);
            } finally {
                searching = false;
            }
            return false;
        }

        /**
         * Every entry is published to the listener whether or not HTML is built. Bookmark entries
         * get a plain uppercase heading. Other entries get a grey heading, a report link when
         * noteId is zero or more, and stripped external hrefs.
         */
        private void appendEntry(final StringBuilder csb, final String key, String value, final String author, final ContentFormat format, final int noteId) {
            publishProgress(key, value, author);
            if (buildResult) {
                if ("::ba".equals(author)) {
                    // basic bookmark
                    csb.append("<h3>").append(key.toUpperCase(locale)).append("</h3>");
                } else {
                    csb.append("<h3><font color=#8e8e8e>").append(key.toUpperCase(locale)).append("</font></h3>");
                    if (noteId > -1) csb.append("<a href=").append("rep:").append(noteId).append(">[ ").append(reportLabel).append(" ]</a><br>");
                    value = hrefPattern.matcher(value).replaceAll("");
                }
                String def;
                switch (format) {
                    // default falls through to TEXT, so NOT_SET definitions are rendered as bullet
                    // lines.
                    default:
                    case TEXT:
                        if (value != null && value.length() > 0) {
                            // Splitting on runs of line breaks keeps blank lines from producing
                            // empty bullets: "a\r\n\r\nb" gives two bullets.
                            for (final String deftoken : value.split("[\\r\\n]+")) {
                                csb.append(" \u2022 ").append(deftoken).append("<br/>");
                            }
                        }
                        break;
                    case HTML:
                        // Three colour placeholders in HTML definitions are replaced with fixed
                        // colour values.
                        def = value.replace("%c0%", "#d0acd0").replace("%c1%", "#b8860b").replace("%c2%", "#FF7878");
                        csb.append(def);
                        break;
                }
                csb.append("<br/>");

            }
        }

        /**
         * Updates the user interface with the information about the entry that have just been
         * found
         *
         * @param entry a String array containing the word, definition and author of the entry found.
         */
        @Override
        protected void onProgressUpdate(final String... entry) {
            // Three values mean one found entry; the empty publish from doInBackground maps to
            // onStart.
            if (entry.length == 3) {
                listener.onEntry(DictionaryDatabase.this, entry[0], entry[1], entry[2]);
            } else {
                listener.onStart(DictionaryDatabase.this);
            }
        }

        /**
         * Reports the results of the search to the associated SearchListener.
         *
         * @param result If true, the search was successful.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            listener.onFinish(DictionaryDatabase.this, result, this.result);
        }
    }

    /**
     * This can run during the first constructor's open, before info is assigned, so a new info is
     * created then. The [Corrupted] suffix is added only once. The file is renamed with a .cor
     * suffix, and the method always throws, so the open fails.
     */
    @Override
    public void onCorruption(final SQLiteDatabase dbObj) {
        Log.e("NGHS_DICO", "Dictionary " + path + " is corrupted! Please delete it and reinstall it.");
        final File badDb = new File(path);
        final String corName = badDb.getName();
        String name = corName; // default name

        try {
            if (info == null) {
                info = new DictionaryInfo();
                info.setName(corName + " [Corrupted]");
            } else {
                // dict is not null, we could read something from it
                name = StringUtils.isEmpty(info.getName()) ? name : info.getName();
                if (!name.contains("[Corrupted]"))
                    info.setName(name + " [Corrupted]");
                Log.e("NGHS_DICO", "   => " + name);
            }
            // ensure any truncated db is put away.
            badDb.renameTo(new File(path + ".cor"));
        } catch (final Exception bad) {
            Log.d("NGHS_DICO", "corruption", bad);
        }
        throw new RuntimeException(name + " corrupted");
    }
}
