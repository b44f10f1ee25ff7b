/*
 * Keeps the list of installed dictionary databases found on the device's storage, and picks the
 * directory, dicPath, where dictionary files are placed. findStorageLocations lists candidate
 * directories. refresh walks them through selectDicPath and scanDirectory to rebuild the entries
 * and choose dicPath, then sorts the entries by name and moves a leftover pending database into
 * the app's databases directory. Lookups such as indexOfId, findReverseEntry and getDicName read
 * the same entries list, and getDicName also uses a small name cache that refresh empties.
 * Mutating blocks lock on entries, and scannedDirs stops a directory from being scanned twice in
 * one pass.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.util.Log;

import fr.torralio.android.compat.StatFsUtils;
import fr.torralio.android.compat.StorageUtils;
import fr.torralio.android.util.FileUtils;
import fr.torralio.android.util.ObjectUtils;
import fr.torralio.android.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class DictionaryManager {
    /**
     * Open dictionaries. They are sorted by name after refresh, and entries added later by
     * addEntry go at the end.
     */
    private final Vector<DictionaryDatabase> entries = new Vector<>();

    /**
     * Maps a dictionary id to its display name for getDicName. It holds at most 10 names and is
     * emptied on each refresh.
     */
    private final LruCache<Integer, String> nameCache = new LruCache<>(10);
    /**
     * Directories scanned since the last clearEntries, compared by canonical path, so a folder
     * reached by two paths adds its dictionaries only once.
     */
    private final Vector<File> scannedDirs = new Vector<>(8);
    /**
     * Directory where new dictionary files go. refresh resets it to null, and it ends up as the
     * last usable location that selectDicPath visits.
     */
    private String dicPath;
    /**
     * When set, refresh visits it after every storage location, so it becomes dicPath if usable.
     * Its presence also stops refresh from creating folders on shared storage.
     */
    private File customDir;
    private final File cacheFile;
    /**
     * Held weakly, and as the application context whenever a context is given. refresh returns
     * without doing anything once it has been cleared.
     */
    private WeakReference<Context> contextRef;

    public enum StorageType {
        INTERNAL,
        INTERNAL_SHARED,
        EXTERNAL,
        EXTERNAL_SHARED
    }

    public static class StorageLocation {
        public StorageType type;
        public File dir;
        /** Available space on the volume, 0 when not queried. */
        public long freeSpace;

        public StorageLocation(StorageType type, File dir, long freeSpace) {
            this.type = type;
            this.dir = dir;
            this.freeSpace = freeSpace;
        }
    }

    public DictionaryManager(Context context) {
        setContext(context);
        // The list cache lives in the app cache directory. refresh deletes a file of the same name
        // inside dicPath, which is a different file.
        cacheFile = new File(context.getCacheDir(), "diclstcache.xml");
    }

    public void setContext(Context context) {
        if (context != null)
            context = context.getApplicationContext();
        contextRef = new WeakReference<>(context);
    }

    public void setCustomDir(File customDir) {
        this.customDir = customDir;
    }

    public File getCustomDir() {
        return customDir;
    }

    /**
     * The result lists the internal data location first, then writable shared external storage,
     * then each app-specific external files directory, and finally the shared one is swapped to
     * the end. Locations whose final path is already listed are dropped. With findSpace false,
     * every freeSpace stays 0.
     */
    public static Vector<StorageLocation> findStorageLocations(Context context, boolean findSpace) {
        Vector<StorageLocation> out = new Vector<>(4);

        ///// get internal data path
        // internal data dir: parent of the databases dir
        {
            // Only the parent of this path is kept, and this location gets no DictionariesNGHS
            // subdirectory.
            File dbPath = context.getDatabasePath("foo");
            File parentFile = dbPath.getParentFile();
            addLocation(out, StorageType.INTERNAL, parentFile, false, findSpace);
        }

        ///// get external shared storage
        // sdcard if present and accessible
        int indexShared = -1;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            File sharedPath;
            sharedPath = Environment.getExternalStorageDirectory();
            StorageType sharedStorageType = StorageType.EXTERNAL_SHARED;
            // Shared storage that is emulated and not removable is reported as INTERNAL_SHARED;
            // anything else mounted here counts as EXTERNAL_SHARED.
            if (!Environment.isExternalStorageRemovable() && Environment.isExternalStorageEmulated())
                sharedStorageType = StorageType.INTERNAL_SHARED;

            // is it non-null AND can we write there?
            if (sharedPath != null && sharedPath.canWrite())
                indexShared = addLocation(out, sharedStorageType, sharedPath, true, findSpace);
        }

        ///// get possible external private storage
        File[] externals = ContextCompat.getExternalFilesDirs(context, null);

        // Slots in the returned array can be null, for example for a volume that is not mounted,
        // so they are skipped.
        for (File path : externals) {
            if (path == null) continue;
            StorageType storageType = StorageUtils.isRemovable(path) ? StorageType.EXTERNAL : StorageType.INTERNAL;
            addLocation(out, storageType, path, true, findSpace);
        }

        // move the shared location to the end
        if (indexShared > -1) {
            // This is a swap, not a move: [INTERNAL, shared, extA, extB] becomes [INTERNAL, extB,
            // extA, shared]. refresh lets the last usable location win dicPath, so ending with
            // shared storage gives it priority over the private directories.
            Collections.swap(out, indexShared, out.size() - 1);
        }

        return out;
    }

    /**
     * Returns the index of the added location, or -1 when a location with the same final absolute
     * path is already listed. Free space is measured before the subdirectory is appended, so it is
     * queried on a directory that exists. Any failure there leaves it at 0, and a path that cannot
     * be canonicalised is used as given.
     */
    private static int
    addLocation(Vector<StorageLocation> locations, StorageType st, File path, boolean addsubdir, boolean findSpace) {
        try {
            path = path.getCanonicalFile();
        } catch (IOException ex) {
            Log.d("NGHS_DICO", "", ex);
        }

        long freeSpace = 0;
        try {
            if (findSpace) {
                StatFs stats = new StatFs(path.getAbsolutePath());
                freeSpace = StatFsUtils.getAvailableSpace(stats);
            }
        } catch (Exception ex) {
            Log.d("NGHS_DICO", "", ex);
        }

        if (addsubdir)
            path = new File(path, "DictionariesNGHS");

        String pathName = path.getAbsolutePath();
        for (StorageLocation item : locations) {
            if (ObjectUtils.equal(item.dir.getAbsolutePath(), pathName)) {
                return -1;
            }
        }

        locations.add(new StorageLocation(st, path, freeSpace));

        return locations.size() - 1;
    }

    public void refresh() {
        final Context ctx = contextRef.get();
        if (ctx == null)
            return;

        final Vector<StorageLocation> locations = findStorageLocations(ctx, false);

        nameCache.evictAll();
        synchronized (entries) {
            dicPath = null;

            // remove all previous entries
            clearEntries();

            // populate
            for (StorageLocation loc : locations) {
                // isPrivate lets selectDicPath create a missing directory. When there is no custom
                // dir this holds for every location, shared ones included.
                boolean isPrivate = loc.type == StorageType.EXTERNAL || loc.type == StorageType.INTERNAL
                        || customDir == null;
                selectDicPath(loc.dir, isPrivate);
            }
            // always give priority to user custom dir
            if (customDir != null) {
                selectDicPath(customDir, true);
            }

            // Names are compared with String.compareTo, which is case-sensitive, so "Zulu" sorts
            // before "alpha".
            Collections.sort(entries, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    return compareEntries((DictionaryDatabase)o1, (DictionaryDatabase)o2);
                }

                public int compareEntries(DictionaryDatabase o1, DictionaryDatabase o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }

        Log.d("NGHS_DICO", "dicPath will be " + dicPath);
        try {
            // delete cache
            new File(dicPath, "diclstcache.xml").delete();
        } catch (Exception ex) {
            // ignore
        }

        try {
            // migrate pending file into the databases dir
            File targetFile = ctx.getDatabasePath("pending.db");
            // The migration runs only when the databases directory has no pending.db yet, so an
            // existing one is never overwritten.
            if (!targetFile.exists()) {
                File oldFile = new File(dicPath, "pending.db");

                // first: dic file
                if (FileUtils.moveFile(oldFile, targetFile)) {
                    // second: wal file
                    oldFile = new File(dicPath, "pending.db-wal");
                    // The WAL file follows only when the main file moved, which keeps the pair
                    // together. The shm index is deleted rather than moved because SQLite rebuilds
                    // it.
                    targetFile = new File(targetFile.getPath() + "-wal");
                    FileUtils.moveFile(oldFile, targetFile);

                    // third: shm (no need to move)
                    oldFile = new File(dicPath, "pending.db-shm");
                    oldFile.delete();
                }
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * A missing directory is created only when isPrivate is set, and then it becomes dicPath
     * directly; a missing non-private directory changes nothing. An existing directory becomes
     * dicPath only if isUsableDir succeeds, but it is scanned for dictionaries either way.
     */
    private void selectDicPath(final File dir, final boolean isPrivate) {
        if (!dir.exists()) {
            if (isPrivate) {
                // not existing location: try to create a directory in it
                Log.d("NGHS_DICO", dir.toString() + " does not exist, try to create it.");
                if (dir.mkdirs()) {
                    Log.d("NGHS_DICO", dir.toString() + " created, use it as dicPath.");
                    dicPath = dir.getAbsolutePath();
                    scanDirectory(dir);
                } else {
                    Log.d("NGHS_DICO", dir.toString() + " creation failed.");
                }
            }
        } else {
            // existing directory: if it is usable, use it as dicPath,
            // also look for dictionaries
            Log.d("NGHS_DICO", dir.toString() + " exists, use it as dicPath.");

            if (isUsableDir(dir)) {
                // directory usable, keep it as main dicPath.
                dicPath = dir.getAbsolutePath();
            }

            // scan it for dictionaries anyway
            scanDirectory(dir);
        }
    }

    /**
     * The FilenameFilter is used only for its side effect. Each name ending in ".ddb" is opened as
     * a DictionaryDatabase, marked INSTALLED with its directory as extra info, and appended to
     * entries. The filter always returns false, so listFiles itself yields nothing. Files that
     * fail to open are logged and left out.
     */
    private void scanDirectory(File dir) {
        for (File item : scannedDirs) {
            if (isSamePath(item, dir)) {
                Log.d("NGHS_DICO", "Already scanned " + dir.getAbsolutePath());
                return;
            }
        }
        scannedDirs.add(dir);
        Log.d("NGHS_DICO", "Scanning " + dir.getAbsolutePath());

        // the filter collects the dictionaries itself and lists nothing
        dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                if (s.endsWith(".ddb")) {
                    try {
                        // Here file is the directory being listed and s is the file name.
                        DictionaryDatabase db = new DictionaryDatabase(file + File.separator + s);
                        db.getInfo().setInstallState(DictionaryInfo.InstallState.INSTALLED);
                        db.getInfo().setExtraInfo(file.getAbsolutePath());
                        entries.add(db);
                        Log.d("NGHS_DICO", "Found dic '" + db.getName() + "' in " + file.getAbsolutePath() + ": " + s);
                    } catch (Exception ex) {
                        Log.d("NGHS_DICO", "Found invalid file in " + file.getAbsolutePath() + ": " + s, ex);
                    }
                }
                return false;
            }
        });
    }

    /**
     * For dicPath "/data/x/DictionariesNGHS" and id 42, the result is
     * "/data/x/DictionariesNGHS/dic_42.ddb". It only names where the file belongs and does not
     * check that it exists.
     */
    public String getDicFilePath(DictionaryInfo info) {
        return dicPath + File.separator + "dic_" + info.getId() + ".ddb";
    }

    public String getDicPath() {
        return dicPath;
    }

    public final int getEntryCount() {
        return entries.size();
    }

    public final DictionaryDatabase getEntry(int index) {
        return entries.elementAt(index);
    }

    public final DictionaryDatabase findEntryById(int id) {
        int index = indexOfId(id);
        return index > -1 ? getEntry(index) : null;
    }

    /**
     * Linear search that returns the first entry with this id, or -1.
     */
    public final int indexOfId(int id) {
        final int count = entries.size();

        for (int i = 0; i < count; ++i) {
            DictionaryDatabase entry = entries.elementAt(i);
            if (entry.getInfo().getId() == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Closes the database before deleting its file. The -shm, -wal and -journal companions are
     * removed only if the main file was deleted, but the entry leaves the list in both cases.
     */
    public void removeEntry(int index) {
        DictionaryDatabase entry = entries.elementAt(index);
        entry.close();
        boolean deleted = new File(entry.getPath()).delete();
        if (deleted) {
            new File(entry.getPath() + "-shm").delete();
            new File(entry.getPath() + "-wal").delete();
            new File(entry.getPath() + "-journal").delete();
        }
        synchronized (entries) {
            entries.remove(index);
        }
    }

    /**
     * Returns the first entry whose languages are the swap of this one's, so fr→en finds en→fr. It
     * returns null when either language is missing or both are equal, which also keeps an entry
     * from matching itself.
     */
    public DictionaryDatabase findReverseEntry(DictionaryDatabase entry) {
        String origFrom = StringUtils.nullToEmpty(entry.getInfo().getLangFrom());
        String origTo = StringUtils.nullToEmpty(entry.getInfo().getLangTo());

        // no language defined? looks like it has no reverse...
        if (origFrom.isEmpty() || origTo.isEmpty() || origFrom.equals(origTo)) {
            return null;
        }

        // look for reverse match
        final int count = entries.size();
        for (int ii = 0; ii < count; ++ii) {
            DictionaryDatabase dic = entries.elementAt(ii);
            DictionaryInfo info = dic.getInfo();
            if (origTo.equals(info.getLangFrom()) && origFrom.equals(info.getLangTo())) {
                return dic;
            }
        }
        return null;
    }

    /**
     * Mutates the given info, setting it to INSTALLED with the canonical parent directory as extra
     * info, before wrapping it. The new entry is appended unsorted.
     */
    public void addEntry(DictionaryInfo info, String dPath) {
        DictionaryDatabase entry;

        info.setInstallState(DictionaryInfo.InstallState.INSTALLED);
        info.setExtraInfo(canonicalPathOf(new File(dPath).getParentFile()));
        entry = new DictionaryDatabase(dPath, info);

        synchronized (entries) {
            entries.add(entry);
        }
    }

    /**
     * Unknown ids are cached as "?" too. Only refresh empties the cache, so that "?" stays until
     * the next refresh even if addEntry later adds the id.
     */
    public String getDicName(int id) {
        String out = nameCache.get(id);
        if (out != null)
            return out;

        DictionaryDatabase db = findEntryById(id);
        out = StringUtils.nullToEmpty(db == null ? "?" : db.getName());
        nameCache.put(id, out);
        return out;
    }

    /**
     * Also forgets scannedDirs, so the next scan reads every directory again.
     */
    public void clearEntries() {
        synchronized (entries) {
            for (DictionaryDatabase entry : entries) {
                entry.close();
            }
            entries.clear();
            scannedDirs.clear();
        }
    }

    private static String canonicalPathOf(File f) {
        String path;
        try {
            path = f.getCanonicalPath();
        } catch (IOException ex) {
            path = f.getAbsolutePath();
        }
        return path;
    }

    public File getCacheFile() {
        return cacheFile;
    }

    /**
     * A null file compares as the empty string, and a path that cannot be canonicalised falls back
     * to its absolute form.
     */
    private static boolean isSamePath(File f1, File f2) {
        String path1;
        try {
            path1 = (f1 == null) ? "" : f1.getCanonicalPath();
        } catch (IOException e) {
            path1 = (f1 == null) ? "" : f1.getAbsolutePath();
        }
        String path2;
        try {
            path2 = (f2 == null) ? "" : f2.getCanonicalPath();
        } catch (IOException e) {
            path2 = (f2 == null) ? "" : f2.getAbsolutePath();
        }
        return ObjectUtils.equal(path1, path2);
    }

    /**
     * A directory counts as usable when a marker subdirectory named for the running SDK level
     * exists or can be created in it, for example ".ok428" on SDK 28. Creating it shows the app
     * can write there.
     */
    private static boolean isUsableDir(File dir) {
        if (dir == null)
            return false;

        // marker directory per SDK level, created on first use
        File testFile = new File(dir, ".ok4" + Build.VERSION.SDK_INT);
        return testFile.exists() || testFile.mkdirs();
    }
}
