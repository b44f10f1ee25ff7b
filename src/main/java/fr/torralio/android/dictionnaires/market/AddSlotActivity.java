/*
 * Screen offering ways to earn another slot: a rewarded video, an offer, buying the paid app, or
 * reading about contributing. onCreate creates and loads two ad instances for the PROGRESS
 * placement. Button taps show those ads, and the ads call back into this activity through onLoaded
 * and onProgress to open result dialogs or refresh the balance text. The rewardPending flag ties a
 * tap to the next onLoaded call. Lifecycle events are forwarded to both ads, and onResume syncs
 * balances with this activity as the fallback.
 */
package fr.torralio.android.dictionnaires.market;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fr.torralio.android.util.HtmlUtils;
import fr.torralio.android.dictionnaires.Analytics;
import fr.torralio.android.dictionnaires.AppUtils;
import fr.torralio.android.dictionnaires.AdManager;
import fr.torralio.android.dictionnaires.AdManager.AdInstance;
import fr.torralio.android.dictionnaires.AdManager.AdSyncFallback;
import fr.torralio.android.dictionnaires.res.R;

/**
 * Serves as the click listener for the four buttons, the callback for both ad instances and the
 * fallback for the balance sync.
 */
public class AddSlotActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, AdInstance.Callback, AdSyncFallback {
    private AdInstance videoSlot = null;
    private AdInstance offerSlot = null;
    /**
     * True from a tap on the video or offer button until the next onLoaded call clears it.
     */
    private boolean rewardPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the chosen theme is in place when the layout is
        // inflated.
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_slot);
        setTitle(R.string.card_newslot_title);
        findViewById(R.id.watch_video).setOnClickListener(this);
        findViewById(R.id.offer).setOnClickListener(this);
        findViewById(R.id.buy_pro).setOnClickListener(this);
        findViewById(R.id.contrib).setOnClickListener(this);
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        refreshLabels();
        // The video ad comes from the tracked factory and the offer ad from the plain one; either
        // may be null, and every later use checks for that.
        videoSlot = AdManager.createTrackedAd(this, AdManager.AdPlacement.PROGRESS, this);
        offerSlot = AdManager.createAd(this, AdManager.AdPlacement.PROGRESS, this);
        if(videoSlot != null)
            videoSlot.load();
        if(offerSlot != null)
            offerSlot.load();
    }

    private void refreshLabels() {
        // Both labels are rebuilt from the stored counters, so this runs again after a reward or a
        // sync that may have changed them.
        final UsageCounter usage = BalanceStore.getInstance(this);
        String intro = getString(R.string.addslot_intro, usage.getThreshold(), usage.getTotal());
        // The caller sets the nfs extra to put a bold heading above the intro; the intro is HTML,
        // hence the tags and the conversion to a Spanned.
        if(getIntent().getBooleanExtra("nfs", false))
            intro = "<big><b>" + getString(R.string.addslot_nofreeslot) + "</b></big><br><br>"+intro;
        ((TextView)findViewById(R.id.text1)).setText(HtmlUtils.toSpanned(intro));
        ((TextView)findViewById(R.id.contrib_details)).setText(getString(R.string.card_contrib_details, usage.getTertiary()));
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if(id == R.id.watch_video) {
            watchVideo();
        }
        else if(id == R.id.offer) {
            requestOffer();
        }
        else if(id == R.id.buy_pro) {
            buyPro();
        }
        else if(id == R.id.contrib) {
            showContribDialog();
        }
    }

    private void buyPro() {
        Analytics.trackEvent(this, "slot", "buy_pro", "", null);
        AppUtils.openMarketPage(this, "fr.torralio.android.paid.dictionnaires");
    }

    private void watchVideo() {
        Analytics.trackEvent(this, "slot", "watch_video", "", null);
        // Set before showing; the next onLoaded opens the dialog once and clears it.
        rewardPending = true;
        // With no ad instance, the dialog opens at once instead of waiting for onLoaded.
        if(videoSlot == null)
            showRewardDialog(false);
        else
            videoSlot.show();
    }

    private void requestOffer() {
        Analytics.trackEvent(this, "slot", "offer", "", null);
        rewardPending = true;
        if(offerSlot == null)
            showRewardDialog(true);
        else
            offerSlot.show();
    }

    private void showRewardDialog(boolean offer) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setTitle(offer ? R.string.card_offer_title : R.string.card_watchvideo_title)
                .setMessage(R.string.empty_lst)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onLoaded(AdInstance slot) {
        if(rewardPending) {
            rewardPending = false;
            // The identity comparison picks the offer title only for the offer instance; any other
            // slot gets the video title.
            showRewardDialog(slot == offerSlot);
        }
        // A video that failed before any tap is no video: the tap then shows the dialog at once.
        else if(slot == videoSlot)
            videoSlot = null;
    }

    @Override
    public void onProgress(AdInstance slot, int progress) {
        // The reward progress is logged as the event value, then the labels and a long toast show
        // the new count.
        Analytics.trackEvent(this, "slot", "reward", slot == videoSlot ? "video" : "offer", (long)progress);
        refreshLabels();
        Toast.makeText(this, getString(R.string.new_slot, progress), Toast.LENGTH_LONG).show();
    }

    private void showContribDialog() {
        Analytics.trackEvent(this, "slot", "contrib", "", null);
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(R.string.addslot_contrib_infos)
                .setTitle(R.string.card_contrib_title)
                .setIcon(R.drawable.icon_contrib)
                .setPositiveButton(android.R.string.ok, null).create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int actionId = item.getItemId();
        if(actionId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Each ad is released before the activity itself; null instances are skipped.
        if(videoSlot != null)
            videoSlot.onDestroy();
        if(offerSlot != null)
            offerSlot.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if(videoSlot != null)
            videoSlot.onPause();
        if(offerSlot != null)
            offerSlot.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This activity is passed as the fallback, so onSyncNoAds refreshes the labels when the
        // sync takes that path.
        AdManager.syncBalances(this, this);
        if(videoSlot != null)
            videoSlot.onResume();
        if(offerSlot != null)
            offerSlot.onResume();
    }

    @Override
    public void onSyncNoAds() {
        refreshLabels();
    }
}
