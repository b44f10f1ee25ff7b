/*
 * Keeps the user's pending dictionary contributions in a local SQLite file, pending.db: one row
 * per dictionary and lower-cased key in pendcontrib, plus name/value settings in pcmeta. open
 * creates the schema, may lower-case old keys, and compiles the two status statements. Every other
 * method checks isOpen and returns an empty cursor, -1, null or does nothing while closed. A row
 * with a non-zero status counts as pending, and a removal is a row whose text is the remove tag.
 * Settings are read lazily into a map, changed there by setMeta, and written back only by
 * saveMeta.
 */
package fr.torralio.android.dictionnaires.contribs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;

import fr.torralio.collections.IntList;
import fr.torralio.android.util.db.EmptyCursor;
import fr.torralio.android.util.StringUtils;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryDatabase;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManager;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManagerHolder;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class PendingContribDatabase {
	/**
	 * Null while closed; isOpen also checks that the handle was not closed elsewhere.
	 */
	private SQLiteDatabase database;
	/**
	 * Settings cache, null until loadMeta; close resets it so a reopened database is read again.
	 */
	private HashMap<String, String> meta = null;
	/**
	 * Set by setMeta and cleared by loadMeta or a completed saveMeta; saveMeta writes nothing
	 * while it is false.
	 */
	private boolean metaDirty = false;
	private SQLiteStatement statusUpdate;
	/**
	 * Changes a row only while its status is still 61457; statusUpdate changes it whatever its
	 * status.
	 */
	private SQLiteStatement conditionalStatusUpdate;

	public boolean isOpen() {
		return database != null && database.isOpen();
	}

	public boolean open(Context context) {
		if (!isOpen()) {
			File db = context.getDatabasePath("pending.db");
			try {
				// From API 16 write-ahead logging is requested with an open flag; older versions
				// enable it after opening.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY
							| SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
				} else {
					database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
					database.enableWriteAheadLogging();
				}
				Log.d("NGHS_DICO", "pc updateDBPath " + db);
				// Every statement uses IF NOT EXISTS, so the schema step can run on each open.
				createTables(database);
				// The lower-casing pass runs only when ContribSync.consumeFirstRunFlag returns
				// false.
				if (context != null && !ContribSync.consumeFirstRunFlag(context)) {
					fixLowercase(database);
				}
				// Compiled after createTables, because compiling needs the table to exist.
				statusUpdate = database.compileStatement("UPDATE pendcontrib SET status = ? WHERE  _id = ?");
				conditionalStatusUpdate = database.compileStatement("UPDATE pendcontrib SET status = ? WHERE  _id = ? AND status = 61457");
			} catch (Exception e) {
				// Releases a handle opened before the failure, and any statement already compiled.
				close();
				Log.d("NGHS_DICO", "ud", e);
				return false;
			}
		}
		return true;
	}

	public void close() {
		SQLiteDatabase db = database;
		// Fields are cleared first, so isOpen is false at once; statements are closed only when a
		// handle existed.
		database = null;
		meta = null;
		if (db != null) {
			db.close();
			if (statusUpdate != null) {
				statusUpdate.close();
			}
			statusUpdate = null;
			if (conditionalStatusUpdate != null) {
				conditionalStatusUpdate.close();
			}
			conditionalStatusUpdate = null;
		}
	}

	private static void createTables(SQLiteDatabase database) {
		String tbl = "pendcontrib";
		// The date column defaults to the insert time, and the trigger below refreshes it on each
		// update.
		database.execSQL("CREATE TABLE IF NOT EXISTS `" + tbl + "` (" + "`_id` INTEGER PRIMARY KEY," + "`entry` TEXT NOT NULL COLLATE BINARY,"
				+ "`dicid` INTEGER NOT NULL," + "`text` TEXT NOT NULL," + "`public` INTEGER NOT NULL," + "`status` INTEGER NOT NULL,"
				+ "`date` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP" + ");");
		database.execSQL("CREATE INDEX IF NOT EXISTS `" + tbl + "_fidx` ON `" + tbl + "`(`entry`);");
		database.execSQL("CREATE INDEX IF NOT EXISTS `" + tbl + "_didx` ON `" + tbl + "`(`dicid`);");
		// Allows one row per (dicid, entry), so the same key can exist once in each dictionary.
		database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `" + tbl + "_key` ON `" + tbl + "`(`dicid`, `entry`);");
		database.execSQL("CREATE TRIGGER IF NOT EXISTS `" + tbl + "_tmtrig` AFTER UPDATE ON `" + tbl + "` " + "FOR EACH ROW "
				+ "   BEGIN " + "    UPDATE `" + tbl + "` SET `date` = CURRENT_TIMESTAMP WHERE _id = old._id; " + "  END;");
		tbl = "pcmeta";
		// With INTEGER affinity, SQLite still keeps text that does not look numeric as text. name
		// has no unique index; saveMeta rewrites the whole table.
		database.execSQL("CREATE TABLE IF NOT EXISTS `" + tbl + "` (" + "`name` TEXT NOT NULL," + "`value` INTEGER NOT NULL" + ");");
	}

	// Lower-cases stored keys; a row whose new key collides with an existing one is deleted.
	private static void fixLowercase(SQLiteDatabase database) {
		try {
			String tbl = "pendcontrib";
			// Changes are collected first and applied after the cursor is closed.
			Cursor c = database.rawQuery("SELECT _id, entry, dicid FROM " + tbl, null);
			IntList ids = new IntList();
			Vector<String> nvals = new Vector<String>();
			int nu = 0;
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String s = c.getString(1);
				int did = c.getInt(2);
				// Uses the dictionary's locale and does no trimming; for example "Paris" becomes
				// "paris", and that row id is queued.
				String v = StringUtils.nullToEmpty(s).toLowerCase(getLocale(did));
				if (!v.equals(s)) {
					ids.add(c.getInt(0));
					nvals.add(v);
					nu++;
				}
				c.moveToNext();
			}
			c.close();
			if (nu > 0) {
				// Rewritten rows get status 61456, the same value that addEntry and removeEntry
				// write.
				SQLiteStatement stmt = database.compileStatement("UPDATE " + tbl + " SET entry = ?, status = 61456 WHERE _id = ?");
				database.beginTransaction();
				try {
					for (int i = 0; i < nu; i++) {
						int id = ids.get(i);
						String v = nvals.elementAt(i);
						try {
							stmt.clearBindings();
							stmt.bindString(1, v);
							stmt.bindLong(2, id);
							stmt.execute();
						} catch (SQLException e) {
							database.delete(tbl, "_id=" + id, null);
						}
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
				stmt.close();
			}
		} catch (Exception e) {
			Log.d("NGHS_DICO", "bgfix ", e);
		}
	}

	/**
	 * Takes the locale from the loaded dictionary with this id, or the default locale when no
	 * manager or dictionary is found.
	 */
	private static Locale getLocale(int did) {
		DictionaryManager dm = DictionaryManagerHolder.peekManager();
		if (dm != null) {
			DictionaryDatabase d = dm.findEntryById(did);
			if (d != null) {
				return d.getLocale();
			}
		}
		return Locale.getDefault();
	}

	/**
	 * Example: "  Maison " becomes "maison". queryExact and upsertEntry both use it, so lookups
	 * match stored keys.
	 */
	private static String normalize(String key, int did) {
		return StringUtils.nullToEmpty(key).trim().toLowerCase(getLocale(did));
	}

	/**
	 * The query is not normalized. GLOB is case-sensitive, and any wildcard characters in query
	 * act as wildcards. Removed rows are skipped, and results are grouped by key, with at most 16.
	 */
	public Cursor suggest(DictionaryDatabase d, String query) {
		if (!isOpen()) {
			return EmptyCursor.EMPTY;
		}
		return database.rawQuery("SELECT _id AS _id, entry as key " + " FROM `pendcontrib` WHERE dicid = ? AND entry GLOB ? AND text <> ? "
				+ " GROUP BY key LIMIT 16", new String[] { Integer.toString(d.getInfo().getId()), query + "*", "<!--DICC:RMTAG-->" });
	}

	public Cursor findByGlob(DictionaryDatabase d, String glob) {
		return queryByGlob(d.getInfo().getId(), glob);
	}

	/**
	 * The glob is used as given, and rows holding the remove tag are left out.
	 */
	public Cursor queryByGlob(int did, String glob) {
		if (!isOpen()) {
			return EmptyCursor.EMPTY;
		}
		return database.rawQuery(
				"SELECT _id, entry, dicid, public, status, text, date FROM pendcontrib WHERE dicid = ? AND entry GLOB ? AND text <> ?",
				new String[] { Integer.toString(did), glob, "<!--DICC:RMTAG-->" });
	}

	public Cursor queryExact(int did, String key) {
		if (!isOpen()) {
			return EmptyCursor.EMPTY;
		}
		return database.rawQuery("SELECT _id, entry, dicid, public, status, text, date FROM pendcontrib WHERE dicid = ? AND entry = ?",
				new String[] { Integer.toString(did), normalize(key, did) });
	}

	/**
	 * Gives null when closed or when no row matches, so callers can tell "absent" from "private".
	 */
	public Boolean isPublic(int did, String key) {
		Boolean ret = null;
		if (isOpen()) {
			Cursor c = queryExact(did, key);
			if (c.moveToFirst()) {
				ret = c.getInt(3) != 0;
			}
			c.close();
		}
		return ret;
	}

	/**
	 * Gives -1 when closed or missing; the unique key allows at most one matching row.
	 */
	public long findId(int did, String key) {
		long ret = -1;
		if (isOpen()) {
			Cursor c = queryExact(did, key);
			if (c.moveToFirst()) {
				ret = c.getLong(0);
			}
			c.close();
		}
		return ret;
	}

	// A removal is stored as a pending contribution whose text is the remove tag.
	public void removeEntry(int did, String key) {
		// A key with no row stores nothing. The row is kept with the tag so the removal stays
		// pending; purgeRemoved deletes it once its status is 0.
		long id = findId(did, key);
		if (id != -1) {
			ContentValues ct = new ContentValues(2);
			ct.put("status", 61456);
			ct.put("text", "<!--DICC:RMTAG-->");
			database.update("pendcontrib", ct, "_id=" + id, null);
		}
		Log.d("NGHS_DICO", "removePendingEntry " + did + " " + key + " " + id);
	}

	public long addEntry(int did, String key, String text, boolean isPublic) {
		if (key == null || text == null || !isOpen()) {
			return -1;
		}
		// With -1 as the expected status, an existing row is overwritten whatever its status.
		return upsertEntry(did, key, text, isPublic, 61456, -1);
	}

	/**
	 * Returns the row id, or -1 when insert fails or the update touches no row. For example,
	 * expectOldStatus 0 against a row with status 61456 leaves the row unchanged and returns -1.
	 */
	private long upsertEntry(int did, String key, String text, boolean isPublic, int newStatus, int expectOldStatus) {
		long r = -1;
		if (key != null && text != null && isOpen()) {
			key = normalize(key, did);
			text = text.trim();
			long oid = findId(did, key);
			ContentValues ct = new ContentValues(5);
			ct.put("entry", key);
			ct.put("dicid", did);
			ct.put("text", text);
			ct.put("public", isPublic ? 1 : 0);
			ct.put("status", newStatus);
			if (oid == -1) {
				r = database.insert("pendcontrib", null, ct);
			} else {
				String whereClause = "_id=" + oid;
				if (expectOldStatus != -1) {
					whereClause += " AND status=" + expectOldStatus;
				}
				int touched = database.update("pendcontrib", ct, whereClause, null);
				if (touched == 1) {
					r = oid;
				}
			}
			Log.d("NGHS_DICO", "addEntry " + r + " " + did + " " + key + " " + r + " " + newStatus + " " + expectOldStatus);
		}
		return r;
	}

	/**
	 * Counts every row with a non-zero status, including removals.
	 */
	public boolean hasPending() {
		boolean ret = false;
		if (isOpen()) {
			Cursor c = database.rawQuery("SELECT count(*) FROM pendcontrib WHERE status <> 0", null);
			if (c.moveToFirst()) {
				if (c.getInt(0) > 0) {
					ret = true;
				}
			}
			c.close();
		}
		return ret;
	}

	public void addLocalEntry(int did, String key, String text, boolean isPublic) {
		if (key != null && text != null && isOpen()) {
			// Status 0 with expected status 0 means a new row is inserted, but an existing row is
			// replaced only if it is not pending.
			upsertEntry(did, key, text, isPublic, 0, 0);
		}
	}

	public Cursor getPendingRequests() {
		Cursor ret;
		if (!isOpen()) {
			ret = EmptyCursor.EMPTY;
		} else {
			// Returns at most 32 pending rows per call, in no set order.
			ret = database.rawQuery(
					"SELECT _id, entry, dicid, public, status, text, date FROM pendcontrib WHERE status <> 0 LIMIT 32",
					null);
			Log.d("NGHS_DICO", "getPendingRequest ");
		}
		return ret;
	}

	public Cursor getSortedEntries() {
		if (!isOpen()) {
			return EmptyCursor.EMPTY;
		}
		// Leaves out dicid 988 and removals. The entry column is COLLATE BINARY, so the order is
		// by code point.
		return database.rawQuery("SELECT _id, entry, dicid, public, status, text, date FROM pendcontrib " + "WHERE dicid <> 988 AND text <> ? "
				+ "ORDER BY entry ASC", new String[] { "<!--DICC:RMTAG-->" });
	}

	/**
	 * cond chooses the statement that needs status 61457. Bindings are cleared because the
	 * statement is reused.
	 */
	public void updateStatus(long id, int status, boolean cond) {
		if (isOpen()) {
			SQLiteStatement stmt = cond ? conditionalStatusUpdate : statusUpdate;
			stmt.clearBindings();
			stmt.bindLong(1, status);
			stmt.bindLong(2, id);
			stmt.execute();
		}
	}

	public void purgeRemoved() {
		if (isOpen()) {
			// Deletes only removals whose status has returned to 0.
			database.execSQL("DELETE FROM pendcontrib WHERE status = 0 AND text = ?", new String[] { "<!--DICC:RMTAG-->" });
		}
	}

	/**
	 * The non-exclusive mode lets WAL readers continue. Each begin must be paired with
	 * endTransaction.
	 */
	public void beginTransaction() {
		if (isOpen()) {
			database.beginTransactionNonExclusive();
		}
	}

	public void endTransaction() {
		if (isOpen()) {
			database.endTransaction();
		}
	}

	public void setTransactionSuccessful() {
		if (isOpen()) {
			database.setTransactionSuccessful();
		}
	}

	/**
	 * Reads the table once per open; later calls reuse the map until close.
	 */
	private void loadMeta() {
		if (isOpen() && meta == null) {
			Cursor c = database.query("pcmeta", new String[] { "name", "value" }, null, null, null, null, null);
			meta = new HashMap<String, String>(c.getCount());
			c.moveToFirst();
			while (!c.isAfterLast()) {
				meta.put(c.getString(0), c.getString(1));
				c.moveToNext();
			}
			metaDirty = false;
			c.close();
		}
	}

	public String getMeta(String name) {
		loadMeta();
		return meta != null ? meta.get(name) : null;
	}

	/**
	 * Changes only the cache, and null removes the name. While closed, meta stays null, so the
	 * change is dropped.
	 */
	public void setMeta(String name, String value) {
		loadMeta();
		if (meta != null) {
			metaDirty = true;
			if (value == null) {
				meta.remove(name);
			} else {
				meta.put(name, value);
			}
		}
	}

	/**
	 * Deletes all rows and reinserts the map in one transaction. If this throws, endTransaction
	 * rolls back and metaDirty stays true.
	 */
	public void saveMeta() {
		if (metaDirty && meta != null && isOpen()) {
			database.beginTransaction();
			try {
				database.delete("pcmeta", null, null);
				ContentValues cv = new ContentValues(2);
				// One ContentValues is reused, because each put replaces the previous name and
				// value.
				for (Map.Entry<String, String> e : meta.entrySet()) {
					cv.put("name", e.getKey());
					cv.put("value", e.getValue());
					database.insert("pcmeta", null, cv);
				}
				database.setTransactionSuccessful();
				metaDirty = false;
			} finally {
				database.endTransaction();
			}
		}
	}

}
