/*
 * Runs one Robolectric scenario in which push messages reach the app as broadcast receive intents.
 * After each push the test checks what followed: the notification read back under id 2 and the
 * intent it carries, a request that the local replacement server logs, or whether a contribution
 * sync is now pending. Sync checks count the "sync " entries in the server's log and compare them
 * with a baseline taken once the launch syncs end, not with a fixed number. The server is started
 * first and stopped in a finally block, so a failed assertion still frees it.
 */
package fr.torralio.android.dictionnaires.contribs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fr.torralio.android.dictionnaires.Device;
import fr.torralio.android.dictionnaires.SearchActivity;
import fr.torralio.android.dictionnaires.common.R;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** Push messages show a notification that opens a lookup or a page, ping their URL, make the next sync due. */
    @Test
    public void pushMessagesNotifyPingAndMakeTheSyncDue() throws Exception {
        // Started before the launch so that the first contribution sync has a server to reach.
        final ReplacementServer server = ReplacementServer.start();
        try {
            Device.clearData("en-fr", "fr-en");
            final ActivityController<SearchActivity> c = Device.launch(Device.launcherIntent());
            final ContribSync sync = ContribSyncHolder.getInstance();
            // Waits until the launch has caused at least one sync and that sync has ended, so
            // later counts start from a quiet state.
            ContribSyncTest.await(() -> syncs(server) > 0 && !sync.isSyncPending());
            // due again only if a job left by an earlier test in this process made that sync
            c.pause().resume();
            ContribSyncTest.await(() -> !sync.isSyncPending());
            // Baseline: once any sync caused by the resume has ended, the upcnt push at the end
            // must raise this count by exactly one.
            final int synced = syncs(server);

            // A notif push whose url uses the dic scheme; delivering its content intent must open
            // the lookup of the word in dictionary 102.
            push("type", "notif", "title", "Word of the day", "message", "Look it up", "url", "dic://102/chat");
            final Notification n = shadowOf(notifications()).getNotification(2);
            assertEquals("Word of the day", shadowOf(n).getContentTitle());
            // Pause, newIntent, resume delivers the saved intent the way a tap on the notification
            // reaches an activity that is already running.
            c.pause().newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
            Device.settle();
            assertEquals("CHAT\n\nn.m. cat ; see also chatte", ((TextView) c.get().findViewById(R.id.def)).getText().toString().trim());

            // With no type extra the push still posts under id 2, and an http url becomes a plain
            // VIEW intent on that address.
            push("title", "News", "message", "A new dictionary", "url", "http://localhost:8089/news");
            final Intent view = shadowOf(shadowOf(notifications()).getNotification(2).contentIntent).getSavedIntent();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://localhost:8089/news", view.getDataString());

            // An ack push only calls its url; the wait passes once the server has logged that path
            // with its query.
            push("type", "ack", "url", ReplacementServer.BASE + "/ack?m=7");
            ContribSyncTest.await(() -> server.received.contains("ack /ack?m=7"));

            c.pause().resume();
            // A resume alone must not make a sync due, so the change seen after the next push
            // comes from upcnt.
            assertFalse(sync.isSyncPending());
            push("type", "other", "upcnt", "1");
            c.pause().resume();
            assertTrue(sync.isSyncPending());
            // Exactly one sync more than the baseline: the due sync ran once.
            ContribSyncTest.await(() -> syncs(server) == synced + 1);
            ContribSyncTest.drain();
        } finally {
            server.stop();
        }
    }

    /** A GCM data message with these extras, as Play services delivers it to the app's receiver. */
    private static void push(final String... extras) {
        final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(RuntimeEnvironment.getApplication().getPackageName());
        // Extras are read as alternating key and value; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Device.settle();
    }

    private static int syncs(final ReplacementServer server) {
        int n = 0;
        // Iterates over an array copy of the log; only entries that begin with "sync " are
        // counted.
        for (String r : server.received.toArray(new String[0])) if (r.startsWith("sync ")) n++;
        return n;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
