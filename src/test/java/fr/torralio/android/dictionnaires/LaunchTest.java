/*
 * Checks the app's first start from the launcher, with dictionaries installed and with none. A
 * fresh process is set up before each test. One test checks the classes that start, the navigation
 * list and the help page. The other denies the storage permission and follows the install prompt
 * to the Market.
 */
package fr.torralio.android.dictionnaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.dictionnaires.market.Market;
import fr.torralio.android.util.HtmlUtils;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void newProcess() throws Exception {
        Device.newProcess();
    }

    /** The launcher intent starts DApp and opens DSearch on the help page, with the installed dictionaries listed. */
    @Test
    public void launcherOpensTheLookupScreen() throws Exception {
        Device.installDictionaries("en-fr", "fr-en");
        final SearchActivity screen = Device.<SearchActivity>launch(Device.launcherIntent()).get();
        assertTrue(screen instanceof DSearch);
        assertTrue(screen.getApplication() instanceof DApp);
        // Two navigation items, one for each installed dictionary.
        assertEquals(2, screen.getSupportActionBar().getNavigationItemCount());
        assertEquals(HtmlUtils.toSpanned(screen.getString(R.string.help)).toString(),
                ((TextView) screen.findViewById(R.id.def)).getText().toString());
    }

    /** With no dictionary installed, once the storage permission is answered, the start asks to install one, in the Market. */
    @Test
    public void noDictionaryLeadsToTheMarket() throws Exception {
        final SearchActivity screen = Device.<SearchActivity>launch(Device.launcherIntent()).get();
        final ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The install prompt only appears once the permission request is answered, here with a
        // denial.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        Device.settle();
        final AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.ask_install), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        Intent next;
        // Skips the started intents that have no component until the explicit Market intent comes
        // up; if none is left, next becomes null and the loop throws.
        do {
            next = shadowOf(screen).getNextStartedActivity();
        } while (next.getComponent() == null);
        assertEquals(Market.class.getName(), next.getComponent().getClassName());
    }
}
