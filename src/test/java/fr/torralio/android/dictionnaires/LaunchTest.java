package fr.torralio.android.dictionnaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.util.HtmlUtils;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** Job 1: the launcher intent starts DApp and opens DSearch on the help page, with the installed dictionaries listed. */
    @Test
    public void launcherOpensTheLookupScreen() throws Exception {
        Device.installDictionaries("en-fr", "fr-en");
        final SearchActivity screen = Device.<SearchActivity>launch(Device.launcherIntent()).get();
        assertTrue(screen instanceof DSearch);
        assertTrue(screen.getApplication() instanceof DApp);
        assertEquals(2, screen.getSupportActionBar().getNavigationItemCount());
        assertEquals(HtmlUtils.toSpanned(screen.getString(R.string.help)).toString(),
                ((TextView) screen.findViewById(R.id.def)).getText().toString());
    }
}
