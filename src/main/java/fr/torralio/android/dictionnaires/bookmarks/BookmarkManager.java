/*
 * Stores bookmarks and search history in the two local tables, and keeps the bookmark table in
 * step with a shared contribution store that holds one entry per dictionary, keyed "bm-" plus its
 * id. Most bookmark reads and writes first pull that dictionary's stored payload into the local
 * table. Each bookmark write then serializes all of the dictionary's local rows back as a
 * delta-encoded string and schedules a sync. The set of bookmarked dictionary ids and the sync key
 * last merged per dictionary are cached in fields. A preference flag triggers one full pull and
 * then push on first construction.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import fr.torralio.android.dictionnaires.contribs.ContribSyncHolder;
import fr.torralio.android.dictionnaires.contribs.PendingContribDatabase;
import fr.torralio.android.util.ObjectUtils;
import fr.torralio.android.util.StringUtils;

import java.util.StringTokenizer;

public class BookmarkManager
{
	private final static String BM_PREF_MIGRATION_KEY = "hpiebmman";

	private final BookmarkDbHelper dbHelper;

	private final Context appContext;
	/**
	 * Counts history inserts modulo 8, starting at 1, so the eighth insert and every eighth one
	 * after it trims the history table first.
	 */
	private int histCounter;

	/**
	 * Compiled lazily by getDatabase against the open database, and dropped by close so that the
	 * next open compiles it again.
	 */
	private SQLiteStatement trimStatement;

	private SparseArray<String> syncKeys = null;
	/**
	 * Ids gathered by loadBookmarkedIds from both the local table and the store; ids are only ever
	 * added here, never removed.
	 */
	private SparseBooleanArray bookmarkedIds = null;

	public BookmarkManager(final Context context)
	{
		dbHelper = new BookmarkDbHelper(context);
		histCounter = 1;
		appContext = context;
		// On the first construction only, every bookmarked dictionary is pulled and then pushed
		// back, so both sides end up merged.
		if (!checkMigrated(context))
		{
			syncAll("bm", true);
			syncAll("bm", false);
		}
	}

	//
	// Public utility methods
	//

	public Cursor queryEntries(final String table)
	{
		Cursor result;

		try
		{
			// Pulls every known bookmarked dictionary whatever table is asked for; the cursor,
			// newest first, belongs to the caller, and null is returned on any failure.
			syncAll("bm", true);
			final SQLiteDatabase db = getDatabase();
			result = db.query(table, null, null, null, null, null, "date DESC");
		}
		catch (Exception e)
		{
			Log.w("NGHS_DICO", "bmge", e);
			result = null;
		}
		return result;
	}

	public boolean hasEntry(final String table, final int ddbId, final String query)
	{
		boolean result = false;
		Cursor cursor;
		try
		{
			// Pulling first lets a bookmark added on the store side count; only dictionary id and
			// query are matched, not the name.
			pullFromContribs(table, ddbId);
			final SQLiteDatabase db = getDatabase();
			cursor = db.query(table, null, "ddbid = ? AND query = ?", queryArgs(ddbId, query), null, null, null, "1");
			result = cursor.moveToFirst();
			cursor.close();
		}
		catch (Exception e)
		{
			Log.w("NGHS_DICO", "bmep", e);
		}
		return result;
	}

	public void addEntry(final String table, final DictionaryInfo dico, final String query)
	{
		try
		{
			pullFromContribs(table, dico.getId());
			final long date = System.currentTimeMillis();
			final SQLiteDatabase db = getDatabase();
			if ("bm".equals(table))
			{
				// Removing any row with the same dictionary and query moves a re-added bookmark to
				// the top with the new date; history keeps duplicates.
				deleteEntry(table, dico.getId(), query);
			}
			else if ("hist".equals(table))
			{
				// Runs before the insert and keeps the newest 200 rows, so between trims the
				// history can grow to 208 rows.
				if (histCounter == 0)
				{
					trimStatement.executeUpdateDelete();
				}
				histCounter = (histCounter + 1) & 0x07;
			}
			final ContentValues content = new ContentValues();
			content.put("ddbid", dico.getId());
			content.put("ddbname", dico.getName());
			content.put("date", date);
			content.put("query", query);
			db.insert(table, null, content);

			pushToContribs(table, dico.getId());
		}
		catch (Exception e)
		{
			Log.w("NGHS_DICO", "bmme", e);
		}
	}

	public void removeEntry(final String table, final int ddbId, final String query)
	{
		// The pull comes before the delete so that entries found only in the store are merged and
		// kept in the payload pushed afterwards.
		pullFromContribs(table, ddbId);
		deleteEntry(table, ddbId, query);
		pushToContribs(table, ddbId);
	}

	private void deleteEntry(final String table, final int ddbId, final String query)
	{
		try
		{
			final SQLiteDatabase db = getDatabase();
			db.delete(table, "ddbid = ? AND query = ?", queryArgs(ddbId, query));
		}
		catch (Exception e)
		{
			Log.w("NGHS_DICO", "bmue", e);
		}
	}

	public void clearEntries(final String table)
	{
		try
		{
			// Ids are collected before the delete and each is pushed after it, so when bm was
			// cleared every push finds no rows and removes that dictionary's stored copy.
			loadBookmarkedIds();
			final SQLiteDatabase db = getDatabase();
			db.delete(table, null, null);
			syncAll("bm", false);
		}
		catch (Exception e)
		{
			Log.w("NGHS_DICO", "bmce", e);
		}
	}

	public void close()
	{
		try
		{
			dbHelper.close();
		}
		catch (Exception e)
		{
			Log.w("NGHS_DICO", "bmc", e);
		}
		trimStatement = null;
	}

	//
	// Private utility methods
	//

	private String[] queryArgs(final int ddbId, final String query)
	{
		return new String[] { "" + ddbId, query };
	}

	private SQLiteDatabase getDatabase()
	{
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (trimStatement == null)
		{
			trimStatement = db.compileStatement(
					"DELETE FROM `hist` " +
							"WHERE `_id` NOT IN (" +
							"SELECT `_id` " +
							"FROM `hist` " +
							"ORDER BY `date` DESC " +
							"LIMIT 200" +
							");");
		}
		return db;
	}

	//
	// Contribs synchronization
	//

	private void pushToContribs(final String table, final int dictId)
	{
		try
		{
			if ("bm".equals(table))
			{
				final PendingContribDatabase store = ContribSyncHolder.getStore();
				if (store.isOpen())
				{
					final SQLiteDatabase db = getDatabase();
					// Columns 3 and 4 read below are date and query in the table's layout; oldest
					// first, so each delta is zero or more.
					final Cursor cursor = db.query(table, null, "ddbid=" + dictId, null, null, null, "date ASC");
					if (cursor.moveToFirst())
					{
						// entries are serialized as "delta|query|", delta being base-36 minutes since the previous entry
						final StringBuilder builder = new StringBuilder();
						long previous = 0;
						while (!cursor.isAfterLast())
						{
							final long timestamp = cursor.getLong(3);
							// The first delta is absolute minutes, since previous starts at 0.
							// Example: two entries 90 minutes apart give "2i" for the second one.
							// Deltas are truncated to whole minutes, and previous is the date a pull
							// rebuilds, so the truncation does not add up from one entry to the next.
							final long minutes = (timestamp - previous) / 60000;
							final String delta = Long.toString(minutes, 36);
							final String query = StringUtils.nullToEmpty(cursor.getString(4)).replace('|', ' ');
							// Entries that would take the payload to 8 KiB or more are left out; the
							// next delta is then taken from the last entry written.
							if (builder.length() + delta.length() + query.length() + 4 < 8 * 1024)
							{
								builder.append(delta).append('|').append(query).append('|');
								previous += minutes * 60000;
							}
							cursor.moveToNext();
						}

						final String data = builder.toString();
						// The whole list is stored with 988 and this dictionary's key, and a sync
						// is scheduled.
						store.addEntry(988, bookmarkKey(dictId), data, false);

						ContribSyncHolder.getInstance().scheduleSync(appContext, true);
					}
					else
					{
						// No bookmark left: the copy is marked removed, so a later pull cannot bring it back.
						store.removeEntry(988, bookmarkKey(dictId));
						ContribSyncHolder.getInstance().scheduleSync(appContext, true);
					}
					cursor.close();
				}
			}
		}
		catch (Exception e)
		{
			Log.w("NGHS_DICO", "scts", e);
		}
	}

	private void pullFromContribs(final String table, final int dictId)
	{
		try
		{
			if ("bm".equals(table))
			{
				final PendingContribDatabase store = ContribSyncHolder.getStore();
				if (store.isOpen())
				{
					// Columns 6 and 5 of the matching store row are read as sync key and payload.
					final Cursor cursor = store.queryExact(988, bookmarkKey(dictId));
					final String syncKey;
					final String data;
					if (cursor.moveToFirst())
					{
						syncKey = cursor.getString(6);
						data = cursor.getString(5);
					}
					else
					{
						syncKey = null;
						data = null;
					}
					cursor.close();

					// A missing key or empty payload merges nothing, so local bookmarks stay as
					// they are.
					if (StringUtils.isEmpty(syncKey) || StringUtils.isEmpty(data))
						return;

					if (syncKeys == null)
					{
						syncKeys = new SparseArray<>();
					}
					// A matching cached key means this payload was already merged. Merging adds
					// only: each payload entry replaces the local row with the same dictionary and
					// query, and local rows missing from the payload stay.
					if (!ObjectUtils.equal(syncKey, syncKeys.get(dictId)))
					{
						final ContentValues content = new ContentValues();
						final StringTokenizer tokens = new StringTokenizer(data, "|");
						long date = 0;

						final SQLiteDatabase db = getDatabase();
						db.beginTransaction();
						try
						{
							final String[] args = new String[2];
							while (tokens.hasMoreTokens())
							{
								final String delta = tokens.nextToken();
								if (tokens.hasMoreTokens())
								{
									final String query = tokens.nextToken();
									// Deltas add up from zero: payload "1|a|2i|b|" gives a at
									// 60000 ms and b at 60000 + 90 × 60000 = 5460000 ms.
									date += Long.parseLong(delta, 36) * 60000;

									content.put("ddbid", dictId);
									content.put("ddbname", DictionaryManagerHolder.dicNameOf(dictId));
									content.put("date", date);
									content.put("query", query);

									args[0] = "" + dictId;
									args[1] = query;

									db.delete(table, "ddbid = ? AND query = ?", args);
									db.insert(table, null, content);
								}
							}
							db.setTransactionSuccessful();

							// Recorded only after the transaction succeeds, so a bad delta that
							// throws rolls back every row and the payload is tried again on the
							// next pull.
							syncKeys.put(dictId, syncKey);
						}
						finally
						{
							db.endTransaction();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.w("NGHS_DICO", "scfs", e);
		}
	}

	private String bookmarkKey(final int dictId)
	{
		return "bm-" + dictId;
	}

	//
	// First-run detection
	//

	private boolean checkMigrated(final Context context)
	{
		boolean migrated;
		// Returns true once the key exists; the first call writes it at once and returns false,
		// before any sync has run.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.contains(BM_PREF_MIGRATION_KEY))
		{
			migrated = true;
		}
		else
		{
			prefs.edit().putBoolean(BM_PREF_MIGRATION_KEY, true).apply();
			migrated = false;
		}
		return migrated;
	}

	private void loadBookmarkedIds()
	{
		if (bookmarkedIds == null)
		{
			bookmarkedIds = new SparseBooleanArray(8);
		}

		Cursor cursor;

		final SQLiteDatabase db = getDatabase();
		cursor = db.query("bm", new String[] { "ddbid" }, null, null, "ddbid", null, null);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
		{
			final int ddbId = cursor.getInt(0);
			bookmarkedIds.put(ddbId, true);
		}
		cursor.close();

		final PendingContribDatabase store = ContribSyncHolder.getStore();
		if (store.isOpen())
		{
			cursor = store.queryByGlob(988, "bm-*");
			// Store keys are "bm-" plus the id, so the id starts at offset 3; keys whose rest is
			// not a number are logged and skipped.
			final int bookmarkOffset = "bm".length() + 1;
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			{
				try
				{
					final String key = cursor.getString(1);
					final int ddbId = Integer.parseInt(key.substring(bookmarkOffset));
					bookmarkedIds.put(ddbId, true);
				}
				catch (Exception e)
				{
					Log.d("NGHS_DICO", "gwdi", e);
				}
			}
			cursor.close();
		}
	}

	private void syncAll(final String category, final boolean pull)
	{
		if ("bm".equals(category))
		{
			// Only the "bm" category does anything; a pull always reloads the ids, while a push
			// reuses the cached set unless none was loaded yet.
			if (pull || (bookmarkedIds == null))
			{
				loadBookmarkedIds();
			}
			for (int i = 0, e = bookmarkedIds.size(); i < e; i += 1)
			{
				final int dictId = bookmarkedIds.keyAt(i);
				if (pull)
				{
					pullFromContribs(category, dictId);
				}
				else
				{
					pushToContribs(category, dictId);
				}
			}
		}
	}
}
