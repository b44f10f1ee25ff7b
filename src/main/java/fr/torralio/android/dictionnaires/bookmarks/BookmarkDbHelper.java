/*
 * Opens the local SQLite database for bookmarks at schema version 2. It lays out two tables, bm
 * and hist, with the same columns (row id, dictionary id and name, date, query) and an index on
 * dictionary id and name.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookmarkDbHelper extends SQLiteOpenHelper
{
	public BookmarkDbHelper(final Context context)
	{
		super(context, "bookmarks", null, 2);
	}

	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		createTable(db, "bm");
		createTable(db, "hist");
	}

	private static void dropTable(final SQLiteDatabase db, final String table)
	{
		db.execSQL("DROP TABLE IF EXISTS `" + table + "`;");
	}

	private static void createTable(final SQLiteDatabase db, final String table)
	{
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS `" + table + "` (" +
						"`_id` INTEGER PRIMARY KEY," +
						"`ddbid` INTEGER NOT NULL," +
						"`ddbname` TEXT NOT NULL," +
						"`date` INTEGER NOT NULL," +
						"`query` TEXT NOT NULL" + ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS `" + table + "idx_entries` ON `" + table + "`(`ddbid`, `ddbname`);");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int from, final int to)
	{
		// Every upgrade, whatever the old and new versions, drops both tables and recreates them
		// empty, so stored bookmarks and history are lost.
		dropTable(db, "bm");
		createTable(db, "bm");

		dropTable(db, "hist");
		createTable(db, "hist");
	}
}
