/*
 * Tests sign-in and sign-out in one Robolectric scenario against a local replacement server. The
 * drawer header is read before and after sign-in. The activity is then torn down completely and
 * launched again, to show that the account outlives it. Last, the connect_gg preference in the
 * settings is tapped twice, and its confirmation dialog is answered first with the negative button
 * and then with the positive one. Preference state is checked as title and summary joined by a
 * space.
 */
package fr.torralio.android.dictionnaires.contribs.auth;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fr.torralio.android.dictionnaires.Device;
import fr.torralio.android.dictionnaires.SearchActivity;
import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.dictionnaires.contribs.ContribSyncTest;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Signed in from the drawer header, the account shows there and in the settings, also once the app
     * was left and its sync done (the contribution store stays open); signing out asks first.
     */
    @Test
    public void signInShowsTheAccountUntilSignOut() throws Exception {
        final ReplacementServer server = ReplacementServer.start();
        try {
            Device.clearData("en-fr", "fr-en");
            ActivityController<SearchActivity> c = Device.launch(Device.launcherIntent());
            assertEquals("Sign in with Google to sync", text(c.get(), R.id.drawer_email));
            ContribSyncTest.signIn(c.get());
            assertEquals("Ann Example", text(c.get(), R.id.drawer_name));
            assertEquals("ann@example.com", text(c.get(), R.id.drawer_email));

            ((ListView) c.get().findViewById(R.id.left_drawer_list)).performItemClick(null, 11, 11);
            c.pause().stop().destroy();
            // The relaunch waits until exactly two requests have reached the server, so it starts
            // after the work that leaving the app set off.
            ContribSyncTest.await(() -> server.received.size() == 2);
            c = Device.launch(Device.launcherIntent());
            // A new launch still shows the address, so the account outlived the destroyed
            // activity.
            assertEquals("ann@example.com", text(c.get(), R.id.drawer_email));

            Preference account = ContribSyncTest.tapPreference(c.get(), "connect_gg");
            assertEquals("Sign out ann@example.com", account.getTitle() + " " + account.getSummary());
            // Declining leaves the preference unchanged: it still offers to sign out the same
            // account.
            answer(DialogInterface.BUTTON_NEGATIVE);
            assertEquals("Sign out ann@example.com", account.getTitle() + " " + account.getSummary());
            account = ContribSyncTest.tapPreference(c.get(), "connect_gg");
            // Confirming turns the preference back to its sign-in title.
            answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals("Sign in with Google to sync ", account.getTitle() + " " + account.getSummary());
            c.pause().resume();
            // The header is checked after a pause and resume, and it then shows the signed-out
            // text again.
            assertEquals("Sign in with Google to sync", text(c.get(), R.id.drawer_email));
            ContribSyncTest.drain();
        } finally {
            server.stop();
        }
    }

    /**
     * Clicks a button of the newest dialog, which must be a support-library AlertDialog for the
     * cast to succeed, then settles so its handler runs.
     */
    private static void answer(final int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Device.settle();
    }

    private static String text(final Activity a, final int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
