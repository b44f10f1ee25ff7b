package fr.torralio.android.dictionnaires.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The request (session id, name, ByteEncoder body) is only built inside the sending thread, for a host
 * that cannot be reached, so what is seen here is the logged report and the thread that sends and ignores the failure.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    @Test
    public void reportIsSentOffTheCallingThreadAndItsFailureIgnored() throws Exception {
        final List<Throwable> uncaught = new ArrayList<Throwable>();
        final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        final int first = threadNumber();
        final Exception ex = new IllegalStateException("boom");
        // as the lookup screen reports a failed start
        new ErrorReport(RuntimeEnvironment.getApplication(), "dicinit").add("ex", ex).add("ln", 999).send();
        // send() started exactly one thread, the next one numbered after `first`
        assertEquals(first + 2, threadNumber());

        String logged = null;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("DICO_APP")) if (l.msg.startsWith("testReport")) logged = l.msg;
        assertEquals("testReport (dicinit):\napp=fr.torralio.android.dictionnaires\nappVer="
                + RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("fr.torralio.android.dictionnaires", 0).versionCode
                + "\nappFlv=1,false\nosVer=" + Build.VERSION.SDK_INT + "\nlang=" + Locale.getDefault() + "\nex=" + ex + "\nln=999\n",
                logged);

        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Thread-" + (first + 1))) t.join(20000);
        }
        Thread.setDefaultUncaughtExceptionHandler(old);
        assertTrue(uncaught.isEmpty());
    }

    /** The number Java gives the next thread made without a name. */
    private static int threadNumber() {
        return Integer.parseInt(new Thread(() -> { }).getName().substring("Thread-".length()));
    }
}
