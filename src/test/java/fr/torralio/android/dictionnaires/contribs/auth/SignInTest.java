package fr.torralio.android.dictionnaires.contribs.auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fr.torralio.android.dictionnaires.Device;
import fr.torralio.android.dictionnaires.SearchActivity;
import fr.torralio.android.dictionnaires.Settings;
import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.dictionnaires.contribs.ContribSyncTest;
import replacement.ReplacementServer;
import replacement.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /** Job 22: signed in from the drawer header, the account shows there and in the settings, also after leaving the app; sign out asks first. */
    @Test
    public void signInShowsTheAccountUntilSignOut() throws Exception {
        final ReplacementServer server = ReplacementServer.start();
        server.sync = new SyncServer(server.received);
        try {
            Device.clearData("en-fr", "fr-en");
            ActivityController<SearchActivity> c = Device.launch(Device.launcherIntent());
            assertEquals("Sign in with Google to sync", text(c.get(), R.id.drawer_email));
            c.get().findViewById(R.id.drawer_email).performClick();
            shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivity(), Activity.RESULT_OK,
                    GoogleSignInApi.createResultIntent(new GoogleSignInAccount("118094512340987654321", null,
                            "ann@example.com", "Ann Example", "Ann", "Example", null)));
            Device.settle();
            assertEquals("Ann Example", text(c.get(), R.id.drawer_name));
            assertEquals("ann@example.com", text(c.get(), R.id.drawer_email));

            ((ListView) c.get().findViewById(R.id.left_drawer_list)).performItemClick(null, 11, 11);
            c.pause().stop().destroy();
            ContribSyncTest.await(() -> server.received.size() == 2);
            c = Device.launch(Device.launcherIntent());
            assertEquals("ann@example.com", text(c.get(), R.id.drawer_email));

            ((ListView) c.get().findViewById(R.id.left_drawer_list)).performItemClick(null, 8, 8);
            final Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
            final PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
            final Preference account = prefs.findPreference("connect_gg");
            assertEquals("Sign out ann@example.com", account.getTitle() + " " + account.getSummary());
            click(prefs, account, DialogInterface.BUTTON_NEGATIVE);
            assertEquals("Sign out ann@example.com", account.getTitle() + " " + account.getSummary());
            click(prefs, account, DialogInterface.BUTTON_POSITIVE);
            assertEquals("Sign in with Google to sync ", account.getTitle() + " " + account.getSummary());
            c.pause().resume();
            assertEquals("Sign in with Google to sync", text(c.get(), R.id.drawer_email));
            ContribSyncTest.drain();
        } finally {
            server.stop();
        }
    }

    /** Taps the preference in the settings list and answers its dialog. */
    private static void click(final PreferenceFragment prefs, final Preference pref, final int button) {
        final ListView list = prefs.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == pref) list.performItemClick(null, i, i);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Device.settle();
    }

    private static String text(final Activity a, final int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
