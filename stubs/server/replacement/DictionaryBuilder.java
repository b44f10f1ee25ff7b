package replacement;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import fr.torralio.android.dictionnaires.bookmarks.Scrambler;

/**
 * Part of the replacement dictionary server (not app code): builds a dictionary file (dic_<id>.ddb) from a
 * made-up word list of stubs/server/data, the way the app reads it: a SQLite file with dicmeta and dicentry,
 * keys trimmed and lower-cased with the langFrom locale, definitions scrambled with the app's own Scrambler
 * where the list gives a cookie. Serves the tests, the start command and the server.
 */
public final class DictionaryBuilder {
    public static final File DATA = new File("stubs/server/data");

    private DictionaryBuilder() {
    }

    /** Reads the word list "name" (e.g. "en-fr") of the data folder into its meta and its entries. */
    public static void read(final String name, final Map<String, String> meta, final Map<String, String> entries)
            throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(DATA, name + ".txt")), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("@")) {
                    final int eq = line.indexOf('=');
                    meta.put(line.substring(1, eq), line.substring(eq + 1));
                } else if (!line.startsWith("#") && line.indexOf('\t') > 0) {
                    final int tab = line.indexOf('\t');
                    entries.put(line.substring(0, tab), line.substring(tab + 1).replace("\\n", "\n"));
                }
            }
        }
        meta.put("entryCount", String.valueOf(entries.size()));
    }

    /** Builds the word list "name" of the data folder into dir; returns the file. */
    public static File build(final String name, final File dir) throws IOException {
        final Map<String, String> meta = new LinkedHashMap<>();
        final Map<String, String> entries = new LinkedHashMap<>();
        read(name, meta, entries);
        dir.mkdirs();
        final File file = new File(dir, "dic_" + meta.get("id") + ".ddb");
        file.delete();
        final Locale locale = new Locale(meta.get("langFrom"));
        final String cookie = meta.get("cookie");
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.beginTransaction();
            db.execSQL("CREATE TABLE dicmeta (name TEXT PRIMARY KEY, value TEXT)");
            db.execSQL("CREATE TABLE dicentry (id INTEGER PRIMARY KEY, key TEXT NOT NULL, def BLOB NOT NULL)");
            db.execSQL("CREATE INDEX idx_dicentry_key ON dicentry(key)");
            for (Map.Entry<String, String> m : meta.entrySet()) {
                final ContentValues v = new ContentValues();
                v.put("name", m.getKey());
                v.put("value", m.getValue());
                db.insert("dicmeta", null, v);
            }
            int id = 0;
            for (Map.Entry<String, String> e : entries.entrySet()) {
                final ContentValues v = new ContentValues();
                v.put("id", ++id);
                v.put("key", e.getKey().trim().toLowerCase(locale));
                if (cookie == null) {
                    v.put("def", e.getValue());
                } else {
                    final byte[] def = e.getValue().getBytes(StandardCharsets.UTF_8);
                    final Scrambler s = new Scrambler();
                    s.setKey(cookie);
                    s.seed(id);
                    s.transform(def);
                    v.put("def", def);
                }
                db.insert("dicentry", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        return file;
    }
}
