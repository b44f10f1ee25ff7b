/*
 * Builds word-field suggestions from three sources: dictionary entries, the dictionary's
 * contributions and pending contributions from the shared store. runQuery normalises the typed
 * text and merges the keys of the three cursors. It sorts them with a collator for the
 * dictionary's locale, drops repeats and returns them as a two-column cursor. convertToString
 * turns a chosen row back into its key. If the extra sources fail, only the dictionary's own
 * suggestions are returned.
 */
package fr.torralio.android.dictionnaires;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;

import fr.torralio.android.util.db.EmptyCursor;
import fr.torralio.android.dictionnaires.contribs.ContribSyncHolder;
import fr.torralio.android.dictionnaires.contribs.PendingContribDatabase;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryDatabase;
import fr.torralio.android.util.ObjectUtils;

import java.text.Collator;
import java.util.Collections;
import java.util.Vector;

public class WordSearchProvider implements FilterQueryProvider, SimpleCursorAdapter.CursorToStringConverter {

    /**
     * Column 1 holds the key, which appendKeys and convertToString both read by index.
     */
    private static final String[] COLUMNS = {"_id", "key"};
    private final DictionaryDatabase dictionary;
    private final Collator collator;

    public WordSearchProvider(DictionaryDatabase dict) {
        dictionary = dict;
        collator = Collator.getInstance(dictionary.getLocale());
        // TERTIARY strength sorts by letters first and by accents and case only between words equal
        // otherwise, so identical words end up adjacent.
        collator.setStrength(Collator.TERTIARY);

    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        Cursor rs;

        // A null constraint, or one that normalises to an empty string, gets the shared empty
        // cursor without a query.
        if (constraint == null) {
            rs = EmptyCursor.EMPTY;
        } else {
            String prefix = dictionary.normalize(constraint.toString());
            if (prefix.isEmpty()) {
                rs = EmptyCursor.EMPTY;
            } else {
                Cursor sug = dictionary.suggestEntries(prefix);
                Cursor contribsug = null;
                Cursor scsug = null;
                try {
                    PendingContribDatabase contribStore = ContribSyncHolder.getStore();
                    contribsug = dictionary.suggestContribs(prefix);
                    scsug = contribStore.suggest(dictionary, prefix);
                    // The capacity is the sum of the three counts, so adding the keys never grows
                    // the vector.
                    Vector<String> voc = new Vector<>(sug.getCount() + contribsug.getCount() + scsug.getCount());
                    appendKeys(voc, sug);
                    appendKeys(voc, contribsug);
                    appendKeys(voc, scsug);

                    Collections.sort(voc, collator);
                    MatrixCursor merged = new MatrixCursor(COLUMNS, voc.size());
                    int i = 0;
                    String previous = null;
                    // Repeats are dropped only when they sit next to each other after sorting,
                    // compared with ObjectUtils.equal. Ids run 0, 1, 2 over the kept rows: keys
                    // "b", "a", "b" sort to "a", "b", "b" and give rows (0, "a") and (1, "b").
                    for (String s : voc) {
                        if (!ObjectUtils.equal(previous, s)) {
                            previous = s;
                            merged.addRow(new Object[]{i, s});
                            i++;
                        }
                    }
                    sug.close();
                    contribsug.close();
                    scsug.close();
                    rs = merged;
                } catch ( Throwable ex ) {
                    Log.d("NGHS_DICO","sp", ex);
                    if (contribsug != null) contribsug.close();
                    if (scsug != null) scsug.close();
                    rs = sug;
                }
            }
        }
        return rs;
    }

    /**
     * Reads column 1 of every row from the first, whatever the cursor's position was.
     */
    private void appendKeys(Vector<String> voc, Cursor rs) {
        for (rs.moveToFirst(); !rs.isAfterLast(); rs.moveToNext()) {
            voc.add(rs.getString(1));
        }
    }

    @Override
    public CharSequence convertToString(Cursor cur) {
        return cur == null ? "" : cur.getString(1);
    }
}
