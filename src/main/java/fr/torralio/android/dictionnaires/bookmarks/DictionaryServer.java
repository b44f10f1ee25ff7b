/*
 * Loads the dictionary catalogue from a list of mirror URLs through a cache file that is kept for
 * two hours, downloads gzip dictionary files into the DictionaryManager store, and sends votes,
 * ratings and note reports to a push URL. fetchList and startDownload each start an AsyncTask
 * whose background step returns null on success or an error String, and whose onPostExecute passes
 * that to the listener on the UI thread. Both tasks share the store and the one DocumentBuilder
 * made in the constructor, and install states are worked out by comparing server entries with the
 * store.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import fr.torralio.android.dictionnaires.AdManager;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryInfo.InstallState;

import fr.torralio.android.util.CountingInputStream;
import fr.torralio.android.util.DomUtils;
import fr.torralio.android.util.FastRandom;
import fr.torralio.android.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DictionaryServer {
	/**
	 * Background catalogue load whose result is either a parsed DicoList or an error String, the
	 * two cases onPostExecute tells apart.
	 */
	private class ListLoader extends AsyncTask<Void, Void, Object> implements Cancellable {
        private final ListCallback listener;
        private final boolean cached = false;
        private boolean forceRefresh = false;
        /**
         * Written on the worker thread and read in onPostExecute, so volatile; it stays true
         * unless a fresh download replaced the cache.
         */
        private volatile boolean fromCache;

        public ListLoader(ListCallback listener, boolean forceRefresh) {
            this.listener = listener;
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return loadInBackground();
        }

        @Override
        public void cancel() {
        }

        /**
         * Chooses between the cache and the mirrors, then always parses the cache file, so a fresh
         * download is only used once renamed into place.
         */
        protected Object loadInBackground() {
            Object result;
            try {
                File cache = store.getCacheFile();
                long now = System.currentTimeMillis();
                fromCache = true;
                boolean expired = false;
                // For example, a cache written three hours ago gives 10,800,000 ms against the
                // 7,200,000 ms limit, so it is refreshed.
                if (cache.exists() && (forceRefresh || (now - cache.lastModified()) > 2 * 60 * 60 * 1000 || !cache.canRead())) {
                    Log.d("NGHS_DICO", "Cache expired!");
                    expired = true;
                }
                if (expired || !cache.canRead()) {
                    // Created in the cache's own directory so the rename below stays within one
                    // directory.
                    File tmp = File.createTempFile("tmpdiclst", "", cache.getParentFile());
                    try {
                        // 5 s when a readable cache can be fallen back on, 25 s when forced or
                        // when there is nothing to fall back on.
                        result = fetchFromMirrors(tmp, cache.canRead() && !forceRefresh ? 5000 : 25000);
                        // Non-null means every mirror failed; with no readable cache the error is
                        // returned, otherwise the old cache is parsed.
                        if (null != result) {
                            tmp.delete();
                            if (!cache.canRead()) {
                                return result;
                            }
                            Log.d("NGHS_DICO", "Connection error (" + result + "), use cache anyway!");
                        } else {
                            fromCache = false;
                            // The old cache is removed before the rename takes its name.
                            cache.delete();
                            //noinspection ResultOfMethodCallIgnored
                            tmp.renameTo(cache);
                            Log.d("NGHS_DICO", "Cache updated!");
                        }
                    } finally {
                        // Deletes what is left of the temp file on failure; after a successful
                        // rename nothing remains at this path.
                        tmp.delete();
                    }
                }
                // Also catches a rename that failed after the old cache was deleted.
                if (!cache.canRead()) {
                    result = "Can't read " + cache.getAbsolutePath();
                } else {
                    result = parseList(cache);
                }
            } catch (Throwable er) {
                Log.w("NGHS_DICO", "GFLDL::doInBackground()", er);
                result = StringUtils.describeThrowable(er);
            }
            return result;
        }

        /**
         * Only a root named "answer" is read; an "error" child aborts with its text, "meta"
         * children are stored as settings keyed by their id, and install states are set on every
         * parsed entry before pruning.
         */
        protected DicoList parseList(File src) throws Exception {
            DicoList lst = new DicoList();
            FileInputStream in = new FileInputStream(src);
            Document doc;
            try {
                doc = documentBuilder.parse(in);
            } finally {
                in.close();
            }
            Element top = doc.getDocumentElement();
            if (top.getTagName().equals("answer")) for (Node ch = top.getFirstChild(); ch != null; ch = DomUtils.getNextSiblingSafe(ch)) {
                if (ch.getNodeType() == Node.ELEMENT_NODE) {
                    Element sub = (Element) ch;
                    if (sub.getTagName().equals("error")) {
                        throw new Exception(DomUtils.getNodeValueOrEmpty(sub));
                    } else if (sub.getTagName().equals("dics")) lst.parseEntries((sub));
                    else if (sub.getTagName().equals("cats")) lst.parseGroups((sub));
                    else if (sub.getTagName().equals("meta")) LocalSettings.putSetting(sub.getAttribute("id"), DomUtils.getNodeValueOrEmpty(sub));
                }
            }
            lst.fillEmptyGroups();
            updateStatuses(lst.getEntries());
            lst.pruneEntries();
            return lst;
        }

        /**
         * Tries mirrors in order and returns null on the first success. An IOException moves on to
         * the next mirror and keeps its message; any other Throwable stops the loop. With no
         * mirrors the result is "Unknown error".
         */
        protected String fetchFromMirrors(File dest, int timeout) {
            int i = 0;
            String ret = "Unknown error";
            for (; i < mirrors.length; i++) {
                Log.d("NGHS_DICO", "Trying mirror " + i + ": " + mirrors[i]);
                try {
                    downloadFile(mirrors[i], dest, timeout);
                    ret = null;
                    break;
                } catch (IOException e) {
                    Log.w("NGHS_DICO", "Mirror error", e);
                    ret = StringUtils.describeThrowable(e);
                } catch (Throwable er) {
                    Log.w("NGHS_DICO", "lstDL::doInBackground()", er);
                    ret = StringUtils.describeThrowable(er);
                    break;
                }
            }
            return ret;
        }

        /**
         * Matches server entries to the store by id and carries over the local extra info; server
         * version 3 against local 2 gives UPDATE_AVAILABLE, while equal or lower versions give
         * INSTALLED.
         */
        private void updateStatuses(Vector<DictionaryInfo> list) {
            for (DictionaryInfo d : list) {
                int idx = store.indexOfId(d.getId());
                if (idx > -1) {
                    DictionaryInfo local = store.getEntry(idx).getInfo();
                    d.setExtraInfo(local.getExtraInfo());
                    if (d.getVersion() > local.getVersion())
                        d.setInstallState(InstallState.UPDATE_AVAILABLE);
                    else d.setInstallState(InstallState.INSTALLED);
                } else d.setInstallState(InstallState.NOT_INSTALLED);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result reaches neither callback.
            if (listener != null && result != null) {
                if (result instanceof String) {
                    listener.onError((String) result);
                } else {
                    listener.onListLoaded((DicoList) result, fromCache);
                }
            }
        }

    }

    /**
     * Downloads the dictionary in info[0] only, returning null on success, "" when cancelled, or
     * error text.
     */
    private class MirrorDownloader extends AsyncTask<DictionaryInfo, Integer, Object> implements Cancellable {
        private final DownloadListener listener;
        /**
         * Set from the UI thread by cancel() and checked on each read.
         */
        private volatile boolean cancelled = false;

        protected Object download(DictionaryInfo... info) {
            long start = System.nanoTime();
            String path = null;
            String ret = "Unknown server error";
            DictionaryInfo d = info[0];
            WeightedStringList urls = new WeightedStringList(d.getUrls());
            // With no values, publish hands this task to the listener through onCancelHandle so it
            // can be cancelled.
            publishProgress();
            // The loop ends on success, on cancellation, on an error that breaks out, or once the
            // list is empty.
            while (urls.size() > 0) {
                String url = urls.pickRandom();
                Log.d("NGHS_DICOS", "Trying DL mirror: " + url);
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(10000);
                    con.setRequestMethod("GET");
                    con.setUseCaches(false);
                    con.setInstanceFollowRedirects(true);
                    con.connect();
                    // Any code below 300 counts as success.
                    if (con.getResponseCode() < 300) {
                        byte[] buf = new byte[65536];
                        int read = 0;
                        int offset = 0;
                        // Progress is counted on the raw stream under the gzip layer, which makes
                        // it comparable with this length; the length is -1 when the server sends
                        // none.
                        int size = con.getContentLength();
                        CountingInputStream input = new CountingInputStream(con.getInputStream());
                        // The gzip layer gets an internal buffer of 65536 / 8 = 8192 bytes.
                        InputStream sinput = new GZIPInputStream(input, buf.length / 8);
                        path = store.getDicFilePath(d);
                        RandomAccessFile output = new RandomAccessFile(path, "rw");
                        try {
                            // A longer file left at this path would otherwise keep its trailing bytes.
                            output.setLength(0);
                            Log.d("NGHS_DICO", "DL started " + size + " in " + path);
                            // The buffer is filled before each write, so progress is reported per
                            // full 64 KiB; 150,000 decompressed bytes give two writes of 65,536
                            // bytes here and one of 18,928 bytes after the loop.
                            while ((read = sinput.read(buf, offset, buf.length - offset)) > 0) {
                                if(cancelled){
                                    break;
                                }
                                offset += read;
                                if (offset == buf.length) {
                                    output.write(buf, 0, offset);
                                    offset = 0;
                                    publishProgress((int) input.getBytesRead(), size);
                                }
                            }
                            if(!cancelled){
                                if (offset > 0) {
                                    output.write(buf, 0, offset);
                                }
                                // A single value goes to onStarted in publish.
                                publishProgress(size);
                            }
                        } finally {
                            con.disconnect();
                            output.close();
                            try {
                                sinput.close();
                            } catch (Throwable e) {
                            }
                        }
                        // A cancelled file is removed, and the empty string reaches onError.
                        if (cancelled) {
                            new File(path).delete();
                            return "";
                        }
                        // Remembers which mirror worked before registering the file with the
                        // store.
                        d.setUrl(url);
                        store.addEntry(d, path);
                        store.refresh();
                        // Elapsed time in ms comes from nanoTime; a 4 s download passes 10000 -
                        // 4000 = 6000 to FastRandom.minInt, and the thread sleeps only when an ad
                        // provider exists and the delay is positive.
                        int delay = FastRandom.minInt(10000 - ((int) ((System.nanoTime() - start) / 1000000)), 10000);
                        if (AdManager.getProvider() != null && delay > 0) {
                            Thread.sleep(delay);
                        }
                        return null;
                    } else {
                        try {
                            con.disconnect();
                        } catch (Throwable e) {
                        }
                        // The error is kept and the loop picks another URL.
                        ret = "Unexpected response code!";
                        Log.w("NGHS_DICO", "Unexpected response code!");
                    }
                } catch (Throwable er) {
                    Log.w("NGHS_DICO", "DicDLTask::doInBackground()", er);
                    // A set path means a partial file may exist, so it is deleted and the store
                    // reloaded.
                    if (null != path) {
                        try {
                            new File(path).delete();
                            store.refresh();
                        } catch (Throwable e) {
                            Log.w("NGHS_DICO", "DicDLTask::doInBackground() RM", e);
                        }
                    }
                    // Never null, which would report the failed download as finished.
                    ret = StringUtils.describeThrowable(er);
                    // Only I/O errors other than a full disk move on to the next mirror
                    if (!(er instanceof IOException) || ret != null && ret.contains(" space")) break;
                }
            }
            // Reached once the URLs run out; this holds the last error seen.
            return ret;
        }

        @SuppressLint("TrulyRandom")
        @Override
        protected Object doInBackground(DictionaryInfo... info){
            return download(info);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            publish(progress);
        }

        public MirrorDownloader(final DownloadListener listener){
            this.listener = listener;
        }

        public void cancel(){
            this.cancelled = true;
        }

        /**
         * Dispatches on the number of values: two for progress, one for onStarted, none for
         * onCancelHandle.
         */
        protected void publish(Integer...progress){
            if (this.listener != null) {
                if(progress.length == 2){
                    this.listener.onProgress(progress[0], progress[1]);
                } else if(progress.length == 1){
                    this.listener.onStarted();
                } else {
                    this.listener.onCancelHandle(this);
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (this.listener != null) {
                // Null means success; anything else is an error String, including the "" returned
                // on cancellation.
                if(result == null){
                    this.listener.onFinished();
                } else {
                    this.listener.onError((String)result);
                }
            }
        }

    }

    public interface ListCallback{
        public void onListLoaded(DicoList lst, boolean cache);
        public void onError(String error);
    }

    final DictionaryManager store;
    /**
     * Shared by every ListLoader; stays null if creation failed, and parseList then fails with an
     * error String as its result.
     */
    DocumentBuilder documentBuilder;
    final String[] mirrors;
    final String pushUrl;

    DictionaryServer(final String[] mirrors, String pushUrl, final DictionaryManager store) {
        this.store = store;
        this.mirrors = mirrors;
        this.pushUrl = pushUrl;
        try {
            documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (Exception e) {
            Log.w("NGHS_DICO", "Server::Server(url)", e);
        }

    }

    /**
     * force skips the age check, and with a readable cache it raises the fetch timeout from 5 s to
     * 25 s.
     */
    public void fetchList(ListCallback listener, boolean force) {
        new ListLoader(listener, force).execute();
    }

    public void startDownload(DictionaryInfo info, DownloadListener listener) {
        new MirrorDownloader(listener).execute(info);
    }

    /**
     * Does nothing when the id is not in the store.
     */
    public void remove(DictionaryInfo info) {
        int i = store.indexOfId(info.getId());
        if (i > -1) {
            store.removeEntry(i);
            info.setInstallState(InstallState.NOT_INSTALLED);
        }
    }

    public void sendVote(final DictionaryInfo entry, final int vote) {
        // The query carries the id and the vote separated by a semicolon.
        sendPush("?v=" + entry.getId() + ";" + vote, "vt");
    }

    public void sendRating(final int rate) {
        sendPush("?r=" + rate, "rp");
    }

    /**
     * Reports a public note (the id of a "rep:" link) to the server: GET pushUrl?s=noteId.
     */
    public void reportNote(final int noteId) {
        sendPush("?s=" + noteId, "rd");
    }

    /**
     * Fire-and-forget GET of pushUrl with this query, on its own thread; a failure is only logged
     * under the tag.
     */
    private void sendPush(final String query, final String tag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(pushUrl + query).openConnection();
                    con.setRequestMethod("GET");
                    con.setUseCaches(false);
                    con.connect();
                    // Reading the code makes the request go out; the value itself is ignored.
                    con.getResponseCode();
                } catch (Exception er) {
                    Log.w("NGHS_DICO", tag, er);
                }
            }
        }).start();
    }

    /**
     * Writes the whole response body to out, gunzipping it when the URL ends in ".gz"; a timeout
     * of -1 keeps the connection defaults, and any code of 300 or above throws an IOException.
     */
    public static void downloadFile(String url, File out, int timeout) throws IOException {
        InputStream input;
        int bytesRead;
        byte buf[] = new byte[1024 * 16];
        int offset = 0;
        Log.d("NGHS_DICO", "Downloading " + url);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("GET");
        con.setUseCaches(false);
        con.setDoOutput(false);
        con.setDoInput(true);
        if (timeout > -1) {
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
        }
        int rc = con.getResponseCode();
        if (rc >= 300) throw new IOException("HTTP error: " + con.getResponseMessage());
        if (url.endsWith(".gz")) {
            input = new GZIPInputStream(con.getInputStream());
        } else {
            input = con.getInputStream();
        }
        int size = con.getContentLength();
        RandomAccessFile output = new RandomAccessFile(out, "rw");
        try {
            boolean done = false;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
                offset += bytesRead;
                if (offset >= size && size > 0 && !done) {
                    done = true;
                }
            }
        } finally {
            con.disconnect();
            output.close();
            try {
                input.close();
            } catch (Throwable e) {
            }
        }
    }

    public interface Cancellable {
        public void cancel();
    }

    /**
     * Called from AsyncTask's progress and completion callbacks, which run on the UI thread.
     */
    public interface DownloadListener {
        void onProgress(int progress, int max);

        void onFinished();

        void onStarted();

        void onError(String error);

        void onCancelHandle(Cancellable canc);
    }
}
