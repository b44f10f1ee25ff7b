/*
 * Loads an optional alternative typeface from "alt_font.ttf" in the app's files directory, and can
 * download that file from a server URL held in the app resources. downloadFont starts a
 * FontDownloadTask with the URL and the target directory. The task streams the gzip-compressed
 * response into the file and reports progress to a FontDownloadListener. When the download is
 * complete it calls loadFont, so getTypeface returns the new font. The typeface is null whenever
 * no usable font file exists.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;

import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class FontLoader {
    private Typeface typeface = null;

    public FontLoader(Context context) {
        loadFont(context);
    }

    private File fontDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * Clears the current typeface first, so a missing or unreadable file leaves hasFont false
     * instead of keeping an older font. Any Throwable during loading is logged and ignored.
     */
    public void loadFont(Context context) {
        typeface = null;
        try {
            File altFontFile = new File(fontDir(context), "alt_font.ttf");
            if (altFontFile.exists())
                typeface = Typeface.createFromFile(altFontFile);
        } catch (Throwable ex) {
            Log.d("NGHS_DICO", "Error while loading alternative font", ex);
            typeface = null;
        }
    }

    public final boolean hasFont() {
        return typeface != null;
    }

    public final Typeface getTypeface() {
        return typeface;
    }

    /**
     * Returns true once the task has started, which only needs the files directory to exist or be
     * creatable. The download's outcome arrives later through the listener.
     */
    public final boolean downloadFont(Context context, FontDownloadListener listener) {
        File altFontPath = fontDir(context);
        boolean result = false;

        if (altFontPath.exists() || altFontPath.mkdirs()) {
            FontDownloadTask task = new FontDownloadTask(context, listener);
            // params[0] is the URL and params[1] is the output directory.
            task.execute(context.getString(R.string.server_font_url), altFontPath.getAbsolutePath());
            result = true;
        }

        return result;
    }

    private class FontDownloadTask extends AsyncTask<String, Integer, Object> implements DictionaryServer.Cancellable {
        /**
         * Set by cancel() from another thread and checked between buffer reads, hence volatile.
         */
        private volatile boolean cancelled = false;
        private final FontDownloadListener listener;
        private final Context context;

        public FontDownloadTask(Context ctx, FontDownloadListener listener) {
            this.listener = listener;
            context = ctx;
        }

        @Override
        protected Object doInBackground(String... params) {
            try {
                int progressTotal = 0;
                // A call with no values makes onProgressUpdate call onStarted, handing the
                // listener this task so it can cancel it.
                publishProgress();
                String qry = params[0];
                File outputFile = new File(params[1], "alt_font.ttf");

                HttpURLConnection conn = (HttpURLConnection) new URL(qry).openConnection();

                // setup
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);
                conn.connect();

                // read response
                if (conn.getResponseCode() < 300) {
                    // get result
                    byte[] buffer = new byte[16384];
                    // getContentLength gives -1 when the server sends no length.
                    int totalSize = conn.getContentLength(), count;
                    InputStream inp = new GZIPInputStream(conn.getInputStream());
                    RandomAccessFile output = new RandomAccessFile(outputFile, "rw");
                    try {
                        // A longer file left from before would otherwise keep its trailing bytes.
                        output.setLength(0);

                        Log.d("NGHS_DICO", "Font DL started from " + qry + " (" + totalSize + ") to " + outputFile.getAbsolutePath());

                        // The loop stops at end of stream or once cancel() has been called. Each
                        // chunk reports the bytes written so far against the Content-Length.
                        while ((count = inp.read(buffer)) > 0 && !cancelled) {
                            output.write(buffer, 0, count);
                            progressTotal += count;

                            publishProgress(progressTotal, totalSize);
                        }
                    } finally {
                        inp.close();
                        conn.disconnect();
                        output.close();
                    }

                    // A download counts as complete only if it was not cancelled, the
                    // Content-Length was known and positive, and at least that many bytes were
                    // written. Anything else, including a stream that ended early, deletes the
                    // partial file and reports "Cancelled".
                    if (progressTotal >= totalSize && totalSize > 0 && !cancelled) {
                        loadFont(context);
                        return null;
                    } else {
                        outputFile.delete();
                        return "Cancelled";
                    }
                } else {
                    try {
                        conn.disconnect();
                    } catch (Throwable ex) {
                    }

                    // Error
                    return "Unexpected response code!";
                }
            } catch (Throwable ex) {
                Log.w("NGHS_DICO", "FontDLTask::doInBackground()", ex);
                // A non-null result is an error message passed to onError; null means success, so an
                // exception without a message still gives a (possibly empty) description.
                return StringUtils.describeThrowable(ex);
            }
        }

        /**
         * Two values mean a progress step; the empty call made at the start of doInBackground
         * means the task has begun.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (listener != null) {
                if (progress.length == 2) {
                    listener.onProgress(progress[0], progress[1]);
                } else {
                    listener.onStarted(this);
                }
            }
        }

        /**
         * A null result means success; any other result is the error text.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (listener != null) {
                if (result == null) {
                    listener.onSuccess();
                } else {
                    listener.onError((String) result);
                }
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    public interface FontDownloadListener {
        void onSuccess();

        void onProgress(int progress, int max);

        void onStarted(DictionaryServer.Cancellable task);

        void onError(String error);
    }
}
