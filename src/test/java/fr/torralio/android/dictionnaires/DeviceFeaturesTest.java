/*
 * Checks three platform features of the lookup screen: text-to-speech, the status-bar pin and the
 * home-screen shortcut picker. Each test resets the process-wide state, installs the two test
 * dictionaries and drives DSearch through the drawer, the settings screen or intents. The test
 * plays the platform's part itself: it answers the data-check request, calls the engine's init
 * listener and sends the notification's pending intent. The nested shadow makes the engine report
 * that it is speaking, so a second tap on play can act as stop.
 */
package fr.torralio.android.dictionnaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import fr.torralio.android.dictionnaires.common.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceFeaturesTest {
    @Before
    public void newProcess() throws Exception {
        // Robolectric keeps static fields from one test to the next, so the app's holders are
        // emptied and the application is recreated.
        Device.newProcess();
    }

    /** The engine, which speaks from speak() until stop(), as a real one does while it reads. */
    @Implements(TextToSpeech.class)
    public static class SpeakingTextToSpeech extends ShadowTextToSpeech {
        @Implementation
        protected boolean isSpeaking() {
            // Reports speaking from the last speak() until stop(), so the screen's play button
            // sees a busy engine on its second tap.
            return getLastSpokenText() != null && !isStopped();
        }
    }

    /**
     * Types the word, taps OK and settles so the background lookup can post its definition before
     * the activity is returned.
     */
    private static DSearch lookUp(final ActivityController<DSearch> c, final String word) {
        ((TextView) c.get().findViewById(R.id.word)).setText(word);
        c.get().findViewById(R.id.btn_ok).performClick();
        Device.settle();
        return c.get();
    }

    /** The drawer's row shows the TTS panel with the engine's languages; play speaks the definition or the selection, stop stops. */
    @Test
    @Config(shadows = SpeakingTextToSpeech.class)
    public void textToSpeech() throws Exception {
        Device.installDictionaries("en-fr", "fr-en");
        // Only these two locales are made available, which is why German must not be listed.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        final DSearch search = lookUp(Device.launch(Device.launcherIntent()), "cat");

        Device.tapDrawerRow(search, 7);
        // Drawer row 7 first asks the engine to check its data through startActivityForResult, and
        // the test answers that it passes.
        final Intent check = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", check.getAction());
        shadowOf(search).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        final SpeakingTextToSpeech engine = (SpeakingTextToSpeech) shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow does not call the init listener on its own, so the test reports success by
        // hand.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Device.settle();
        assertEquals(View.VISIBLE, search.findViewById(R.id.tts).getVisibility());
        final Spinner languages = search.findViewById(R.id.ttslg);
        final String listed = Device.screen(languages);
        assertTrue(listed, listed.contains("French (France)") && listed.contains("English (United Kingdom)")
                && !listed.contains("German"));
        // The dictionary's target language is chosen.
        assertEquals("French (France)", languages.getSelectedItem().toString());

        final TextView def = search.findViewById(R.id.def);
        final View play = search.findViewById(R.id.ttsbtn);
        // With no selection, play speaks the whole definition in the dictionary's target language,
        // fr_FR for English-French.
        play.performClick();
        assertEquals(def.getText().toString(), engine.getLastSpokenText());
        assertEquals("fr_FR", engine.getCurrentLanguage().getLanguage() + "_" + engine.getCurrentLanguage().getCountry());
        // The second tap comes while isSpeaking() is true, so it stops the engine instead of
        // speaking again.
        play.performClick();
        assertTrue(engine.isStopped());

        final int start = def.getText().toString().indexOf("chatte");
        // The selection is exactly the six letters of "chatte", so only that word is spoken.
        Selection.setSelection((Spannable) def.getText(), start, start + 6);
        play.performClick();
        assertEquals("chatte", engine.getLastSpokenText());
    }

    /** The status-bar pin is an ongoing notification naming the current dictionary; tapping it reopens the lookup screen. */
    @Test
    public void statusBarPin() throws Exception {
        Device.installDictionaries("en-fr", "fr-en");
        final ActivityController<DSearch> c = Device.launch(Device.launcherIntent());
        // Tapping the preference turns the pin on; pausing and resuming lets the screen act on the
        // setting.
        Device.tapPreference(Device.openSettings(c.get()), "pin_status");
        c.pause().resume();
        Device.settle();

        final NotificationManager nm = (NotificationManager) c.get().getSystemService(Activity.NOTIFICATION_SERVICE);
        // The pin is posted under notification id 2 and must carry the ongoing flag, so the user
        // cannot swipe it away.
        Notification pin = shadowOf(nm).getNotification(2);
        assertTrue((pin.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("English-French", pin.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Selecting navigation item 1 switches the dictionary, and the pin's text follows the
        // change.
        c.get().getSupportActionBar().setSelectedNavigationItem(1);
        Device.settle();
        pin = shadowOf(nm).getNotification(2);
        assertEquals("French-English", pin.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent starts the activity through the application, and SINGLE_TOP
        // lets an existing lookup screen be reused.
        pin.contentIntent.send();
        final Intent reopen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DSearch.class.getName(), reopen.getComponent().getClassName());
        assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }

    /** The shortcut picker lists the dictionaries and returns a shortcut that opens the lookup screen on the one picked. */
    @Test
    public void homeScreenShortcut() throws Exception {
        Device.installDictionaries("en-fr", "fr-en");
        final Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the CREATE_SHORTCUT activity within the app's own package, as a launcher would.
        final ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(create, 0);
        create.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        final Activity picker = Robolectric.buildActivity(ShortcutCreator.class, create).setup().get();
        final ListView list = picker.findViewById(android.R.id.list);
        // Device.screen prints each list row as "  - " plus the text view's resource entry name
        // and its text.
        assertEquals("  - text1: English-French\n  - text1: French-English\n", Device.screen(list));

        // Position 1 is the second row, French-English.
        list.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        final Intent result = shadowOf(picker).getResultIntent();
        assertEquals("French-English", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        final Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The default of 0 makes a missing "dicID" extra fail the assertion instead of matching.
        assertEquals(102, shortcut.getIntExtra("dicID", 0));

        // Launching the shortcut intent directly must open DSearch on the dictionary that was
        // picked.
        final DSearch search = Device.<DSearch>launch(shortcut).get();
        assertEquals("French-English", search.getCurrentDicLabel());
    }
}
