/*
 * Robolectric tests of the dictionary app's banners, interstitial, store-page menu entries and
 * analytics events. Each test begins with Device.newProcess, installs the en-fr and fr-en
 * dictionaries, launches SearchActivity and advances the main looper's clock to reach timed
 * reloads. Ad behaviour is steered through LocalSettings keys and the test-fill switches of the
 * SDK classes; results are read from the views and from the hits recorded by DApp's tracker,
 * turned into "category/action/label" strings. The @After step restores the switches and settings,
 * since settings persist from one test to the next.
 */
package fr.torralio.android.dictionnaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bribetra.sdk.BannerView;
import com.bribetra.sdk.a_2;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.millennialmedia.InlineAd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fr.torralio.android.dictionnaires.ads2.AdProvider;
import fr.torralio.android.dictionnaires.ads2.RotatingProvider;
import fr.torralio.android.dictionnaires.ads2.WebBanner;
import fr.torralio.android.dictionnaires.bookmarks.LocalSettings;
import fr.torralio.android.dictionnaires.res.R;

/** Banners, interstitial, DSearch's menu and the analytics events behind them. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void newProcess() throws Exception {
        Device.newProcess();
    }

    private static final String PAID = "fr.torralio.android.paid.dictionnaires";

    /**
     * The values set here are what each test starts from unless it sets its own keys.
     */
    @After
    public void defaults() {
        a_2.setTestFill(false);
        MobileAds.setTestFill(false);
        InlineAd.setTestFill(false);
        // LocalSettings keeps its first preferences for the whole run
        settings("and:p2", "50", "and:t1", "60", "and:e1", "0", "and:e2p", "1", "and:e3p", "0", "and:e4", "1",
                "and:e5", "1", "and:e7", "0", "and:e8", "1");
    }

    /** The catalogue's <meta> values, as its load stores them. */
    private static void settings(final String... keyValues) {
        // Arguments are read in key, value pairs; an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) LocalSettings.putSetting(keyValues[i], keyValues[i + 1]);
    }

    /**
     * Registers the component with a MAIN/LAUNCHER filter in the shadow package manager, so a
     * lookup of launcher activities finds its package as installed.
     */
    private static void installed(final ComponentName c) throws Exception {
        final IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
    }

    private static ActivityController<SearchActivity> launch() throws Exception {
        Device.installDictionaries("en-fr", "fr-en");
        return Device.launch(Device.launcherIntent());
    }

    /** The tracker's events since `from`, as "category/action/label[/value]". */
    private static List<String> events(final Activity a, final int from) {
        // Each hit becomes one string; for example a hit with category logic, action add_bm, label
        // cat and value 1 gives "logic/add_bm/cat/1", and the value part is added only when "&ev"
        // is present.
        final List<String> out = new ArrayList<String>();
        final List<Map<String, String>> hits = ((DApp) a.getApplication()).getTracker().getSentHits();
        // Starting at `from` drops hits recorded before the count taken with eventCount.
        for (Map<String, String> h : hits.subList(from, hits.size()))
            out.add(h.get("&ec") + "/" + h.get("&ea") + "/" + h.get("&el") + (h.containsKey("&ev") ? "/" + h.get("&ev") : ""));
        return out;
    }

    /**
     * Used as a marker: take it before an action, then pass it to events or adEvents to see only
     * what the action sent.
     */
    private static int eventCount(final Activity a) {
        return ((DApp) a.getApplication()).getTracker().getSentHits().size();
    }

    private static List<String> adEvents(final Activity a, final int from) {
        final List<String> out = new ArrayList<String>();
        // Keeps strings containing "_ad/", which picks med_ad and home_ad events and drops
        // ui_action and logic ones.
        for (String e : events(a, from)) if (e.contains("_ad/")) out.add(e);
        return out;
    }

    private static View searchBanner(final Activity a) {
        // The banner is the first child of the ad_holder container; its own first child is the ad
        // or promotion shown.
        return ((ViewGroup) a.findViewById(R.id.ad_holder)).getChildAt(0);
    }

    private static View content(final View banner) {
        return ((ViewGroup) banner).getChildAt(0);
    }

    private static String storePage(final Activity a) {
        // Takes the next started intent off Robolectric's queue, so each call sees a newer start;
        // it fails with NullPointerException when nothing was started.
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    /** Every network says "no ad", so DSearch's banner shows a promoted app, which opens its page; it reloads after a minute and follows the screen's life. */
    @Test
    public void searchBannerFallsBackToAPromotedApp() throws Exception {
        settings("and:e5", "1", "and:e3p", "0");
        // every promoted app but the crosswords is installed (the enhancer stands for the cbs app too)
        for (String c : new String[] {PAID + "/.Search", "fr.torralio.android.miser/.MainActivity",
                "fr.torralio.android.cbs.dogvision/.CBSMain", "fr.torralio.android.cbs.enhancer/.CBSMain"})
            installed(ComponentName.unflattenFromString(c));
        final ActivityController<SearchActivity> c = launch();
        final SearchActivity a = c.get();
        final View banner = searchBanner(a);
        // The banner view carries its provider as its tag.
        assertTrue(banner.getTag() instanceof RotatingProvider);
        // One med_ad refresh for the failing network, then the home_ad refresh naming the app the
        // fallback picked.
        assertEquals(List.of("med_ad/refresh/aic", "home_ad/refresh/fr.torralio.android.crosswords"), adEvents(a, 0));
        final View promo = content(banner);
        assertTrue(promo instanceof ImageView);
        assertEquals(View.VISIBLE, promo.getVisibility());

        final int before = eventCount(a);
        promo.performClick();
        assertEquals("market://details?id=fr.torralio.android.crosswords", storePage(a));
        assertEquals(List.of("home_ad/click/fr.torralio.android.crosswords"), adEvents(a, before));

        // INVISIBLE rather than GONE, so the banner keeps its place in the layout while paused.
        c.pause();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        c.resume();
        assertEquals(View.VISIBLE, banner.getVisibility());

        final int beforeReload = eventCount(a);
        // Advancing 60 s runs the delayed reload, which repeats the same failure-then-promotion
        // pair of events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Device.settle();
        assertEquals(List.of("med_ad/refresh/aic", "home_ad/refresh/fr.torralio.android.crosswords"), adEvents(a, beforeReload));

        // once the screen is gone, the banner no longer reloads
        c.pause().stop().destroy();
        final int afterDestroy = eventCount(a);
        // 180 s covers three reload periods, none of which may produce an ad event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertEquals(List.of(), adEvents(a, afterDestroy));
    }

    /** With `and:e5` off, DSearch's banner is AdMob's; a filled ad stays, paused, resumed and destroyed with the screen. */
    @Test
    public void filledSearchBannerFollowsTheScreen() throws Exception {
        settings("and:e5", "0", "and:e3p", "0");
        // AdMob is set to fill before launch, so its first request succeeds.
        MobileAds.setTestFill(true);
        final ActivityController<SearchActivity> c = launch();
        final SearchActivity a = c.get();
        assertEquals(List.of("med_ad/refresh/am"), adEvents(a, 0));
        // turning the device asks for a banner of the new width
        final Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(land);
        Device.settle();
        // The rotation adds exactly one more AdMob refresh.
        assertEquals(List.of("med_ad/refresh/am", "med_ad/refresh/am"), adEvents(a, 0));
        // The AdView is read after the rotation, so the checks apply to the banner shown now.
        final AdView ad = (AdView) content(searchBanner(a));
        c.pause();
        assertTrue(ad.isPaused());
        c.resume();
        assertFalse(ad.isPaused());
        c.pause().stop().destroy();
        // Destroying the screen destroys the ad view with it.
        assertTrue(ad.isDestroyed());
    }

    /** The download dialog's banner tries the networks the settings name, then a promoted app; closing the dialog ends it. */
    @Test
    public void downloadDialogBannerFollowsTheSettings() throws Exception {
        settings("and:e2p", "1", "and:e8", "1", "and:e7", "0", "and:e1", "0", "and:e3p", "0");
        final SearchActivity a = launch().get();
        int from = eventCount(a);
        // showProgress settles the looper, so the banner's requests have all run before the events
        // are read.
        ProgressDialog d = showProgress(a);
        List<String> ev = adEvents(a, from);
        assertEquals(List.of("med_ad/refresh/an", "med_ad/refresh/mm"), ev.subList(0, 2));
        // Only the prefix is checked for the third event; which app is promoted is left open here.
        assertTrue(ev.get(2).startsWith("home_ad/refresh/"));
        final View banner = ((ViewGroup) d.findViewById(R.id.ad_holder)).getChildAt(0);
        assertEquals(View.VISIBLE, content(banner).getVisibility());
        d.dismiss();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        from = eventCount(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        // (DSearch's own banner goes on with its networks)
        assertFalse("no reload once closed", adEvents(a, from).contains("med_ad/refresh/an"));

        // Changing these keys alone reorders the networks tried, as the next check shows.
        settings("and:e8", "0", "and:e7", "1", "and:e1", "1");
        from = eventCount(a);
        showProgress(a).dismiss();
        // Only the first three events are checked; any fallback events after them are ignored.
        assertEquals(List.of("med_ad/refresh/aic", "med_ad/refresh/am", "med_ad/refresh/mm"), adEvents(a, from).subList(0, 3));

        settings("and:e2p", "0");
        from = eventCount(a);
        showProgress(a).dismiss();
        // With and:e2p off, the first request is reported as "eb".
        assertEquals("med_ad/refresh/eb", adEvents(a, from).get(0));

        // the first network fails, the second is filled: its banner replaces the paid app's placeholder
        settings("and:e2p", "1", "and:e8", "1", "and:e7", "1", "and:e1", "0");
        a_2.setTestFill(true);
        from = eventCount(a);
        d = showProgress(a);
        // Exactly two events: the second request filled, so no home_ad fallback follows.
        assertEquals(List.of("med_ad/refresh/an", "med_ad/refresh/aic"), adEvents(a, from));
        final ViewGroup bribetra = (ViewGroup) content(((ViewGroup) d.findViewById(R.id.ad_holder)).getChildAt(0));
        assertTrue(bribetra.getChildAt(0) instanceof BannerView);
        assertEquals(View.VISIBLE, bribetra.getChildAt(0).getVisibility());
        // The container's second child stays INVISIBLE beside the visible BannerView.
        assertEquals(View.INVISIBLE, bribetra.getChildAt(1).getVisibility());
    }

    /** The house web banner refreshes its page once every 90 s, however often it is resumed, and not while paused. */
    @Test
    public void webBannerRefreshesOnceAndNotWhilePaused() throws Exception {
        final WebBanner b = new WebBanner();
        // The WebBanner is built directly, outside any rotating provider; its view's first child
        // is the WebView.
        final WebView web = (WebView) ((ViewGroup) b.createView(launch().get(), null, AdProvider.BannerSize.SMART)).getChildAt(0);
        // A one-element array lets the anonymous client change the count.
        final int[] loads = {0};
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView v, final int progress) {
                // Each load is counted once by its report of progress 10.
                if (progress == 10) loads[0]++;
            }
        });
        // Completes the first page load, so the counts below start from a loaded page.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        b.resume();
        Device.settle();
        // Two resumes in a row; the 90 s check then shows they schedule only one refresh.
        b.resume();
        Device.settle();
        // Reset so only refreshes after this point are counted.
        loads[0] = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals("one refresh", 1, loads[0]);
        // paused while a page loads
        b.resume();
        b.pause();
        Device.settle();
        loads[0] = 0;
        // 180 s is two refresh periods, both skipped while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertEquals("no refresh while paused", 0, loads[0]);
        b.resume();
        Device.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // Two loads after the resume and one 90 s wait, against one in the first wait: the resume
        // after a pause mid-load adds a load of its own.
        assertEquals(2, loads[0]);
    }

    /**
     * Builds the same download dialog the app shows, so its banner runs as it would in the Market.
     */
    private static ProgressDialog showProgress(final Activity a) {
        final ProgressDialog d = new ProgressDialog(a);
        d.setMessage(a.getString(R.string.dl));
        d.show();
        Device.settle();
        return d;
    }

    /**
     * The interstitial the Market takes when it opens (createInterstitial) shows when its download dialog
     * closes (showInstance), by the chance and age rules, and only when filled.
     */
    @Test
    public void interstitialFollowsChanceAndAge() throws Exception {
        final SearchActivity a = launch().get();
        settings("and:p2", "100", "and:t1", "60", "and:e4", "1");
        // The shown count is read first and compared as a difference, so earlier shows do not
        // matter.
        final int shown = a_2.getTestShown();
        AdManager.AdInstance ad = AdManager.createInterstitial(a, AdManager.AdPlacement.PROGRESS, null);
        // Settling lets the unfilled request finish before showInstance is called.
        Device.settle();
        AdManager.showInstance(ad);
        assertEquals("no fill, nothing shown", shown, a_2.getTestShown());

        a_2.setTestFill(true);
        // Created and shown with no settle in between; the show still happens.
        ad = AdManager.createInterstitial(a, AdManager.AdPlacement.PROGRESS, null);
        AdManager.showInstance(ad);
        assertEquals(shown + 1, a_2.getTestShown());

        // with no time allowed, any ad is too old
        settings("and:t1", "0");
        // and:t1 at 0 makes the ad count as too old, so the shown count stays the same.
        AdManager.showInstance(AdManager.createInterstitial(a, AdManager.AdPlacement.PROGRESS, null));
        assertEquals("too old", shown + 1, a_2.getTestShown());

        settings("and:p2", "0", "and:t1", "60");
        // and:p2 at 0 makes createInterstitial return null instead of an ad.
        assertNull(AdManager.createInterstitial(a, AdManager.AdPlacement.PROGRESS, null));
    }

    /** "remove ads" opens the paid app's page; "other apps" lists the promoted apps, each opening its page; both reach the tracker. */
    @Test
    public void menuOpensStorePages() throws Exception {
        final SearchActivity a = launch().get();
        final Menu menu = toolbar(a.getWindow().getDecorView()).getMenu();
        int from = eventCount(a);
        // The menu handler returns true for the remove-ads entry.
        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.rm_ads)));
        assertEquals("market://details?id=" + PAID, storePage(a));
        assertEquals(List.of("ui_action/menu_press/rm_ads"), events(a, from));

        from = eventCount(a);
        a.onOptionsItemSelected(menu.findItem(R.id.other_apps));
        Device.settle();
        assertEquals(List.of("ui_action/show_dlg/other_apps"), events(a, from));
        // The most recent dialog is the other-apps list just opened.
        final Dialog dlg = ShadowDialog.getLatestDialog();
        final LinearLayout list = (LinearLayout) ((ScrollView) findScroll(dlg.getWindow().getDecorView())).getChildAt(0);
        final String[] apps = {PAID, "fr.torralio.android.crosswords", "fr.torralio.android.miser",
                "fr.torralio.android.cbs.dogvision", "fr.torralio.android.cbs.enhancer", "fr.torralio.android.cbs"};
        // One child more than apps: the first child is not an app row, so app rows start at index
        // 1.
        assertEquals(apps.length + 1, list.getChildCount());
        for (int i = 0; i < apps.length; i++) {
            from = eventCount(a);
            list.getChildAt(i + 1).performClick();
            assertEquals("market://details?id=" + apps[i], storePage(a));
            assertEquals(List.of("ui_action/other_apps_clk/" + apps[i]), events(a, from));
        }
    }

    /** The lookup screen's events reach DApp's tracker through GoogleAnalyticsSink, with a value when they have one. */
    @Test
    public void lookupEventsReachTheTracker() throws Exception {
        Device.installDictionaries("en-fr", "fr-en");
        // The keyword and dicID extras make the screen search "cat" on launch.
        final SearchActivity a = Device.<SearchActivity>launch(Device.launcherIntent().putExtra("keyword", "cat").putExtra("dicID", 101)).get();
        assertTrue(events(a, 0).contains("logic/search_word/cat"));
        final int from = eventCount(a);
        a.findViewById(R.id.bm_btn).performClick();
        a.findViewById(R.id.bm_btn).performClick();
        // Two clicks toggle the bookmark: the value is 1 on adding, then 0.
        assertEquals(List.of("logic/add_bm/cat/1", "logic/add_bm/cat/0"), events(a, from));
    }

    /**
     * Depth-first search for the first Toolbar under v; null when there is none.
     */
    private static Toolbar toolbar(final View v) {
        if (v instanceof Toolbar) return (Toolbar) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            final Toolbar t = toolbar(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    private static View findScroll(final View v) {
        // Matches a ScrollView whose first child is a LinearLayout, the shape of the other-apps
        // list.
        if (v instanceof ScrollView && ((ScrollView) v).getChildAt(0) instanceof LinearLayout) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            final View s = findScroll(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }
}
