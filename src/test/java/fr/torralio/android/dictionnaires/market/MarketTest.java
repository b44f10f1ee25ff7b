/*
 * Tests the dictionary Market with Robolectric against a replacement server. Each test starts from
 * a new process state and a newly started server. tearDown stops the server and resets the ad and
 * offer-wall test settings, so one test's fill, reward or balance does not carry over to the next.
 * Most tests go through open: it launches the lookup screen once per test with the given
 * dictionaries installed, then starts the Market from its add_dic menu item. Both controllers are
 * kept in fields, so later steps can pause and resume them. The list helpers read the Market's
 * list through its adapter, and find walks a view tree breadth-first to reach a toolbar, rating
 * bar or popup list.
 */
package fr.torralio.android.dictionnaires.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.torralio.android.dictionnaires.AdManager;
import fr.torralio.android.dictionnaires.Device;
import fr.torralio.android.dictionnaires.ProgressDialog;
import fr.torralio.android.dictionnaires.SearchActivity;
import fr.torralio.android.dictionnaires.bookmarks.DicoList;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManagerHolder;
import fr.torralio.android.dictionnaires.res.R;
import fr.torralio.android.view.FlowLayout;
import replacement.ReplacementServer;

/** The Market, opened from the lookup screen's menu, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    /**
     * Started in setUp and stopped in tearDown; tests may stop it earlier, and a second stop is
     * then made in tearDown.
     */
    private ReplacementServer server;
    /**
     * Set on the first open of a test and reused by later opens, so only the first call installs
     * dictionaries.
     */
    private ActivityController<SearchActivity> lookup;
    /**
     * Replaced on each open; slotsLimitTheInstalls pauses and resumes it to make the Market read
     * the balance again.
     */
    private ActivityController<Market> market;

    @Before
    public void setUp() throws Exception {
        Device.newProcess();
        server = ReplacementServer.start();
    }

    /**
     * The ad and offer-wall settings are set through static calls, so each one a test changes is
     * put back here.
     */
    @After
    public void tearDown() {
        server.stop();
        MobileAds.setTestFill(false);
        MobileAds.setTestReward(0);
        Tapjoy.setTestBalance(null);
        Tapjoy.setTestFill(false);
    }

    /** A dictionary filed under a group id that the catalogue's groups skip gets a "?" group. */
    @Test
    public void catalogueWithSparseGroups() throws Exception {
        // Builds the catalogue in memory: groups 0 and 2 are defined, but the only dictionary is
        // filed under group 1.
        final Element top = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
                new StringReader("<answer><cats><cat id=\"0\" mainlg=\"en\">English</cat><cat id=\"2\" mainlg=\"fr\">French</cat>"
                        + "</cats><dics><dic id=\"101\"><name>English-French</name><cat>1</cat></dic></dics></answer>"))).getDocumentElement();
        final DicoList list = new DicoList();
        // cats and dics are the first and last children because the XML string has no whitespace
        // between elements.
        list.parseGroups((Element) top.getFirstChild());
        list.parseEntries((Element) top.getLastChild());
        // Group 1 has no cat element, so it gets the "?" label and holds the dictionary, while
        // group 2 keeps its own label.
        assertEquals("?", list.getGroup(1).getLabel());
        assertEquals("English-French", list.getGroup(1).getEntry(0).getName());
        assertEquals("French", list.getGroup(2).getLabel());
    }

    /** The catalogue, its cards, tags, drawer groups, the search by name and the 2-hour cache. */
    @Test
    public void opensTheCatalogue() throws Exception {
        final Market m = open("en-fr");
        final File cache = new File(m.getCacheDir(), "diclstcache.xml");
        assertTrue(cache.exists());
        // Only en-fr is installed, so the counts read one installed, one free slot and no updates.
        assertEquals("Installed: 1", text(m, R.id.installed_title));
        assertEquals("1 free slots left", text(m, R.id.installed_details));
        assertEquals("0 updates available", text(m, R.id.updated_details));
        m.findViewById(R.id.new_slot).performClick();
        // Clicking only records the started intent; the shadow's next started activity shows where
        // it goes without running it.
        assertEquals(AddSlotActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        m.findViewById(R.id.buy_pro).performClick();
        assertEquals("market://details?id=fr.torralio.android.paid.dictionnaires", shadowOf(m).getNextStartedActivity().getDataString());
        final FlowLayout tags = (FlowLayout) m.findViewById(R.id.tags);
        // Three tags, and index 1 narrows the list to the French group and puts its name in the
        // action bar title.
        assertEquals(3, tags.getChildCount());
        assertEquals("German", ((TextView) tags.getChildAt(2)).getText().toString());
        tags.getChildAt(1).performClick();
        assertEquals("French", m.getSupportActionBar().getTitle());
        assertEquals("English-French, French-English", names(m));
        // the drawer: home, updates, installed, then the catalogue's groups
        final ListView drawer = (ListView) m.findViewById(R.id.left_drawer_list);
        // Six rows, so the catalogue has three groups and row 5 is the last of them, holding
        // German-English.
        assertEquals(6, drawer.getAdapter().getCount());
        drawer.performItemClick(null, 5, 5);
        assertEquals("German-English", names(m));
        final SearchView search = (SearchView) MenuItemCompat.getActionView(menuItem(m, R.id.search));
        // "ENG" in upper case still matches the English names, so the search by name ignores case.
        search.setQuery("ENG", false);
        assertEquals("German-English, French-English, English-French", names(m));
        // past two hours the catalogue is fetched again; within them, it comes from the cache
        cache.setLastModified(System.currentTimeMillis() - 3 * 3600 * 1000L);
        m.finish();
        open();
        // The reopen wrote the cache again, so its modification time falls within the last minute.
        assertTrue(cache.lastModified() > System.currentTimeMillis() - 60000);
        server.stop();
        // With the server stopped, only the newly written cache can fill the screen.
        assertEquals("Installed: 1", text(open(), R.id.installed_title));
    }

    /** A server that can't be reached, with no catalogue kept, shows its error. */
    @Test
    public void anUnreachableServerShowsItsError() throws Exception {
        // Stopped before the first open, so no cache exists yet and the error text fills the load
        // view.
        server.stop();
        final Market m = open("en-fr");
        assertTrue(text(m, R.id.load).startsWith("An error occurred:Connection refused"));
        assertTrue(text(m, R.id.load).contains("Check your Internet connection."));
        assertEquals(View.GONE, m.findViewById(R.id.installed).getVisibility());
    }

    /** Tap an entry, its warning, the progress dialog (cancelled once), then the lookup screen lists it. */
    @Test
    public void installsADictionary() throws Exception {
        final File dir = Device.installDictionaries("en-fr");
        final Market m = open();
        ((ViewGroup) m.findViewById(R.id.tags)).getChildAt(2).performClick();
        // A one-count latch is set on the server and counted down only after the cancel has been
        // clicked.
        server.hold = new CountDownLatch(1);
        tap(m, 0);
        final AlertDialog warn = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This dictionary is a large download. Continue?", ((TextView) warn.findViewById(R.id.txt)).getText().toString());
        warn.findViewById(R.id.btn_ok).performClick();
        Device.settle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.settle();
        server.hold.countDown();
        Device.settle();
        assertEquals("Download canceled.", ShadowToast.getTextOfLatestToast().toString());
        // After the cancel, no dic_103.ddb exists and the row still reads not installed.
        assertFalse(new File(dir, "dic_103.ddb").exists());
        assertEquals("Not installed", row(m, 0));
        // once more, to the end
        server.hold = null;
        tap(m, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_ok).performClick();
        Device.settle();
        waitUntilClosed((ProgressDialog) ShadowDialog.getLatestDialog());
        assertEquals("Dictionary installed.", ShadowToast.getTextOfLatestToast().toString());
        assertEquals("Installed", row(m, 0));
        assertTrue(new File(dir, "dic_103.ddb").exists());
        m.finish();
        lookup.resume();
        Device.settle();
        // Back on the lookup screen, the navigation list holds two dictionaries: en-fr and the
        // newly installed one.
        assertEquals(2, lookup.get().getSupportActionBar().getNavigationItemCount());
    }

    /** Update to the catalogue's newer version, remove, the details dialog, the vote that reaches the server. */
    @Test
    public void updatesRemovesDetailsAndVotes() throws Exception {
        final File dir = Device.installDictionaries("en-fr", "fr-en");
        // Writes 0 as dic_101's version in its dicmeta table, so the catalogue's version counts as
        // newer; after the update it reads 2.
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "dic_101.ddb").getPath(), null, 0);
        final ContentValues older = new ContentValues();
        older.put("value", "0");
        db.update("dicmeta", older, "name = ?", new String[]{"version"});
        db.close();
        final Market m = open();
        assertEquals("1 updates available", text(m, R.id.updated_details));
        // In the updates list a tap goes straight to the progress dialog, with no warning dialog
        // first.
        m.findViewById(R.id.updated).performClick();
        assertEquals("Update available", row(m, 0));
        tap(m, 0);
        waitUntilClosed((ProgressDialog) ShadowDialog.getLatestDialog());
        assertEquals("Installed", row(m, 0));
        assertEquals(2, DictionaryManagerHolder.getManager(m).findEntryById(101).getInfo().getVersion());
        m.onBackPressed();
        m.findViewById(R.id.installed).performClick();
        // Back to the home panel, then the installed list, in which fr-en comes before en-fr.
        assertEquals("French-English, English-French", names(m));
        // an installed entry's tap opens its menu
        tap(m, 0);
        // Removing deletes dic_102.ddb, but the entry stays in the list marked not installed.
        clickPopupItem(R.id.remove);
        Device.settle();
        assertFalse(new File(dir, "dic_102.ddb").exists());
        assertEquals("Not installed", row(m, 0));
        tap(m, 1);
        clickPopupItem(R.id.details);
        final String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(details.startsWith("English-French\nMade-up word list"));
        // The details end with the entry count, the canonical path of the install folder and the
        // rating out of 5.
        assertTrue(details.endsWith("\nEntries: 18\nInstalled: yes " + dir.getCanonicalPath() + "\nRating: 3 / 5"));
        tap(m, 1);
        clickPopupItem(R.id.vote);
        final AlertDialog vote = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) find(vote.getWindow().getDecorView(), RatingBar.class)).setRating(3f);
        vote.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast().toString());
        assertTrue(server.received.contains("vote 101 5"));
    }

    /** 2 free slots plus the earned ones; past them, AddSlotActivity; a rewarded video and the Tapjoy balance add slots. */
    @Test
    public void slotsLimitTheInstalls() throws Exception {
        final Market m = open("en-fr", "fr-en");
        // With two dictionaries installed, both base slots are in use and none is left.
        assertEquals("0 free slots left", text(m, R.id.installed_details));
        ((ViewGroup) m.findViewById(R.id.tags)).getChildAt(2).performClick();
        tap(m, 0);
        final Intent add = shadowOf(m).getNextStartedActivity();
        assertEquals(AddSlotActivity.class.getName(), add.getComponent().getClassName());
        // The start caused by a tap on an entry carries nfs set to true.
        assertTrue(add.getBooleanExtra("nfs", false));
        // a start naming the dictionary takes the same way
        lookup.get().openMarketFor(103);
        final Market named = Device.<Market>launch(shadowOf(lookup.get()).getNextStartedActivity()).get();
        assertEquals(AddSlotActivity.class.getName(), shadowOf(named).getNextStartedActivity().getComponent().getClassName());
        named.finish();
        // without a test's own call, the video stand-in grants nothing
        AddSlotActivity slots = Device.<AddSlotActivity>launch(add).get();
        slots.findViewById(R.id.watch_video).performClick();
        assertEquals("Nothing here yet.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The total stays at the base of 2 when the video grants nothing.
        assertEquals(2, BalanceStore.getInstance(slots).getTotal());
        slots.finish();
        // With fill on and a reward of 1, the video grants one slot, so the total goes from 2 to
        // 3.
        MobileAds.setTestFill(true);
        MobileAds.setTestReward(1);
        slots = Device.<AddSlotActivity>launch(add).get();
        slots.findViewById(R.id.watch_video).performClick();
        Device.settle();
        assertEquals("1 new slot(s) earned!", ShadowToast.getTextOfLatestToast().toString());
        assertEquals(3, BalanceStore.getInstance(slots).getTotal());
        slots.finish();
        // the Tapjoy balance counts as well, read when the Market comes back
        Tapjoy.setTestBalance(2);
        market.pause().resume();
        Device.settle();
        assertEquals("3 free slots left", text(m, R.id.installed_details));
        tap(m, 0);
        // With a slot free, the tap reaches the large-download warning instead of AddSlotActivity.
        assertEquals("This dictionary is a large download. Continue?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt)).getText().toString());
    }

    /** A video or offer wall asked for before it was ready shows then; a later load only prepares the next one. */
    @Test
    public void anEarlyRequestShowsOnce() throws Exception {
        final AddSlotActivity slots = Device.<AddSlotActivity>launch(new Intent(RuntimeEnvironment.getApplication(), AddSlotActivity.class)).get();
        MobileAds.setTestFill(true);
        MobileAds.setTestReward(1);
        final AdManager.AdInstance video = AdManager.createTrackedAd(slots, AdManager.AdPlacement.PROGRESS, slots);
        video.load();
        // show is called right after load, before the video is ready, and the slot is still
        // granted once it is: total 3.
        video.show();
        Device.settle();
        assertEquals(3, BalanceStore.getInstance(slots).getTotal());
        // A second load without a show must leave the total at 3.
        video.load();
        Device.settle();
        assertEquals("no video without a request", 3, BalanceStore.getInstance(slots).getTotal());
        // the offer wall, asked for while Tapjoy had none, then loaded again once it has one
        final AdManager.AdInstance offers = AdManager.createAd(slots, AdManager.AdPlacement.PROGRESS, slots);
        offers.load();
        offers.show();
        Tapjoy.setTestFill(true);
        Tapjoy.setTestBalance(1);
        // The wall asked for while there was no fill shows on this later load; the asserted total
        // stays 3 here, and the balance of 1 makes it 4 after the next show.
        offers.load();
        assertEquals("no offer wall without a request", 3, BalanceStore.getInstance(slots).getTotal());
        offers.show();
        assertEquals(4, BalanceStore.getInstance(slots).getTotal());
    }

    /** Opens the lookup screen on the dictionaries, then the Market from its menu, as a user does. */
    private Market open(final String... lists) throws Exception {
        // lookup is built only on the first call of a test, so lists has an effect only then and
        // later calls may pass none.
        if (lookup == null) {
            Device.installDictionaries(lists);
            lookup = Device.launch(Device.launcherIntent());
        }
        // Selecting add_dic only records a started intent; the lookup is paused and that intent
        // launched by hand, as the system would do.
        lookup.get().onOptionsItemSelected(menuItem(lookup.get(), R.id.add_dic));
        lookup.pause();
        market = Device.launch(shadowOf(lookup.get()).getNextStartedActivity());
        return market.get();
    }

    private static String text(final Activity a, final int id) {
        // Trimmed, so layout padding in the text does not affect comparisons.
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    private static ListView list(final Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    /** The names the Market's list shows. */
    private static String names(final Activity a) {
        final StringBuilder out = new StringBuilder();
        final MarketAdapter adapter = (MarketAdapter) list(a).getAdapter();
        // Joins the adapter's entry names with ", " in list order.
        for (int i = 0; i < adapter.getCount(); i++) out.append(i > 0 ? ", " : "").append(adapter.getEntry(i).getName());
        return out.toString();
    }

    /** The state a row of the Market's list shows. */
    private static String row(final Activity a, final int position) {
        Device.settle();
        // Builds the row with no view to reuse, so the text reflects the adapter's current state
        // instead of an older on-screen child.
        final View v = list(a).getAdapter().getView(position, null, list(a));
        return ((TextView) v.findViewById(R.id.details)).getText().toString();
    }

    private static void tap(final Activity a, final int position) {
        Device.settle();
        // getChildAt takes the index of a visible child, which matches the position only while the
        // list is scrolled to the top.
        list(a).performItemClick(list(a).getChildAt(position), position, position);
        Device.settle();
    }

    /** Lets the download run (with the ad provider it lasts at least 10 s) until its dialog closes. */
    private static void waitUntilClosed(final Dialog d) throws InterruptedException {
        // Polls every 200 ms for at most 30 s; the assertion that follows fails if the dialog is
        // still showing when time runs out.
        for (long end = System.currentTimeMillis() + 30000; d.isShowing() && System.currentTimeMillis() < end; ) {
            Device.settle();
            Thread.sleep(200);
        }
        assertFalse(d.isShowing());
    }

    /** The action bar's menu item. */
    static MenuItem menuItem(final Activity a, final int id) {
        // find returns null when the window has no Toolbar, and getMenu then throws
        // NullPointerException.
        final View toolbar = find(a.getWindow().getDecorView(), Toolbar.class);
        return ((Toolbar) toolbar).getMenu().findItem(id);
    }

    /** Picks an item of the popup menu on screen, as a finger does. */
    private static void clickPopupItem(final int id) {
        // Popup menus open in windows of their own, so every root view registered with the window
        // manager is searched for a list of MenuItems.
        final WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        for (String name : g.getViewRootNames()) {
            final ListView l = (ListView) find(g.getRootView(name), ListView.class);
            // l is null when a root holds no ListView, and the condition then skips that root.
            for (int i = 0; l != null && i < l.getAdapter().getCount(); i++) {
                if (l.getAdapter().getItem(i) instanceof MenuItem && ((MenuItem) l.getAdapter().getItem(i)).getItemId() == id) {
                    l.performItemClick(l.getChildAt(i), i, i);
                    return;
                }
            }
        }
        // Reached when no window holds an item with this id, so the test fails with the id in its
        // message.
        throw new AssertionError("no popup item " + id);
    }

    private static View find(final View root, final Class<?> cls) {
        // Breadth-first: the shallowest match wins, and among views at the same depth the earlier
        // child wins.
        final ArrayDeque<View> views = new ArrayDeque<>();
        views.add(root);
        while (!views.isEmpty()) {
            final View v = views.poll();
            if (cls.isInstance(v)) return v;
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
        }
        return null;
    }
}
