package fr.torralio.android.util.db;

import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * The one shared empty cursor, with the _id and key columns that the suggestion adapters ask for.
 * Adapters close the cursors they are handed, so closing it does nothing and it stays usable.
 */
public final class EmptyCursor extends MatrixCursor {
    public static final Cursor EMPTY = new EmptyCursor();

    private EmptyCursor() {
        super(new String[]{"_id", "key"}, 0);
    }

    @Override
    public void close() {
    }
}
