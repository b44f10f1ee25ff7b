/*
 * Collects key=value lines about a non-fatal error and sends them to a remote endpoint. The
 * constructor records app and device tags and picks a session number. Callers then chain add and
 * addThrowable, and finally call send. send logs the text and issues one GET request on a new
 * thread, ignoring any failure.
 */
package fr.torralio.android.dictionnaires.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import fr.torralio.android.util.ByteEncoder;
import fr.torralio.android.util.FastRandom;
import fr.torralio.android.dictionnaires.AppUtils;
import fr.torralio.android.dictionnaires.AdManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Simple api to return non-fatal errors encountered in the wild.
 *
 */
public class ErrorReport {
    /**
     * Holds one entry per line, in the order the entries were added.
     */
    private final StringBuffer buffer = new StringBuffer();
    private final String reportName;
    private final int sessionId;

    public ErrorReport(Context ctx, String aReportName) {
        this.reportName = aReportName;
        // add pre-defined tag names
        PackageInfo pi = AppUtils.getPackageInfo(ctx);
        add("app", pi.packageName);
        add("appVer", pi.versionCode);
        // The flavor tag is 1 followed by true when AdManager has no provider, or false otherwise.
        add("appFlv", "1,"+(AdManager.getProvider() == null));
        add("osVer", Build.VERSION.SDK_INT);
        add("lang", Locale.getDefault().toString());
        // The random value from FastRandom is scaled by 17; with the upper bound of 10000000 the
        // product stays below 170000000 and fits in an int.
        sessionId = FastRandom.nextIntInRange(1000, 10000000) * 17;
    }

    public ErrorReport add(String key, Object value) {
        // StringBuffer.append(Object) writes a null value as the text null; nothing is escaped, so
        // a newline inside a value spreads it over several lines.
        buffer.append(key).append('=').append(value).append('\n');
        return this;
    }

    public ErrorReport addThrowable(String key, Throwable throwable) {
        if(throwable == null) {
            add(key, "null");
        } else {
            final StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            // The value is the class name, a slash, the message, then the full printed stack trace
            // on the following lines.
            add(key, throwable.getClass().getName() + "/" + throwable.getMessage() + '\n' + sw.toString());
        }
        return this;
    }

    public void send() {
        Log.d("DICO_APP", "testReport (" + this.reportName + "):\n" + buffer.toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The buffer is read and encoded only when the thread runs; getBytes uses the
                    // platform default charset, and the whole report travels in the query string.
                    HttpURLConnection connection = (HttpURLConnection) (new URL("http://static3.example/err.php?v=" + sessionId + "&n=" + reportName + "&c=" + ByteEncoder.encode(buffer.toString().getBytes(), false))).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setUseCaches(false);
                    connection.connect();
                    // Reading the response code makes the request complete before the connection
                    // is closed.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    // ignore
                }
            }
        }).start();
    }


}
