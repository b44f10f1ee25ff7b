/*
 * Shows a Tapjoy offer wall and detects its reward by polling the currency balance. load resets
 * state and requests content for the "AddSlot" placement, and show either displays the content at
 * once or flags it for onContentReady. When the wall opens, the locally stored secondary balance
 * is snapshotted. When it closes, awaitingReward is set and the server balance is fetched and
 * re-polled every 10 s through a weak handler until it differs from the snapshot; the new balance
 * is then stored and the difference reported through onProgress. onPause cancels queued polls, and
 * onResume restarts polling while a reward is still awaited.
 */
package fr.torralio.android.dictionnaires.ads.offers;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import fr.torralio.android.dictionnaires.AdManager;
import fr.torralio.android.dictionnaires.market.BalanceStore;

import java.lang.ref.WeakReference;

public class TapjoyOffers extends AdManager.AdInstance implements TJGetCurrencyBalanceListener, TJPlacementListener {

    private TJPlacement offerWall;
    /**
     * Snapshot of the stored balance taken when the wall opens; the reported reward is measured
     * against it.
     */
    private int lastBalance = -1;
    private int currentBalance = -1;
    /**
     * True from dismissal of the wall until a balance different from lastBalance arrives; it gates
     * every poll and every balance response.
     */
    private boolean awaitingReward = false;

    /**
     * Set by show when content is not ready yet and consumed in onContentReady; each load clears
     * it.
     */
    private volatile boolean showWhenReady = false;


    /**
     * Delivers the delayed retry messages (what = 0); requestBalance and onPause remove queued
     * ones.
     */
    private final Handler handler;


    public TapjoyOffers(Activity activity, AdManager.AdPlacement placement, Callback listener) {
        super(activity, placement, listener);
        handler = new WeakHandler(this);
    }

    @Override
    public void load() {
        // Resets reward tracking and any show request left from an earlier load. The balance
        // requested next is ignored because awaitingReward is false.
        lastBalance = -1;
        awaitingReward = false;
        showWhenReady = false;
        requestBalance();

        Tapjoy.setActivity(getActivity());
        // Get the desired placement and add a listener
        offerWall = Tapjoy.getPlacement("AddSlot", this);
        // Request content for the placement from Tapjoy
        if (Tapjoy.isConnected()) {
            // When Tapjoy is not connected, no request is made and the listener is not called, so
            // a later show only sets showWhenReady.
            offerWall.requestContent();
        } else {
            Log.d("NGHS_DICO", "tj not connected");
        }
    }

    @Override
    public void show() {
        if (offerWall != null) {
            if (offerWall.isContentReady()) {
                // Content is available, show the content
                offerWall.showContent();
            } else {
                showWhenReady = true;
            }
        }
    }

    @Override
    public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
        Log.d("NGHS_TJ", "onGetCurrencyBalanceResponse " + currencyName + " " + balance + "   " + lastBalance + " / " + currentBalance);
        final Activity activity = getActivity();
        if (awaitingReward) {
            currentBalance = balance;
            // Example: with a snapshot of 50, a response of 50 means no credit yet and schedules a
            // retry in 10 s, while a response of 70 stores 70 and reports a progress of 20.
            if (lastBalance == currentBalance) {
                Log.d("NGHS_TJ", "retry ");
                handler.sendMessageDelayed(handler.obtainMessage(0), 10000);
            } else {
                Log.d("NGHS_TJ", "oki " + (currentBalance - lastBalance));
                awaitingReward = false;
                // The server balance becomes the local secondary balance, so the next snapshot
                // starts from it.
                BalanceStore.getInstance(activity).setSecondary(activity, currentBalance);
                listener.onProgress(this, (currentBalance - lastBalance));
            }
        }
    }

    @Override
    public void onGetCurrencyBalanceResponseFailure(String error) {
        // Failed to fetch currency: logged, and polled again in 10 s while a reward is awaited.
        Log.d("NGHS_DICO", "tjble " + error);
        if (awaitingReward) {
            handler.sendMessageDelayed(handler.obtainMessage(0), 10000);
        }
    }


    @Override
    public void onRequestSuccess(TJPlacement placement) {
        Log.d("NGHS_TJ", "onRequestSuccess ");
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        // Content request has failed
        Log.d("NGHS_TJ", "onRequestFailure " + error);
        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        // Content is available, show it if show() was requested earlier
        Log.d("NGHS_TJ", "onContentReady ");
        if (showWhenReady) {
            placement.showContent();
        }
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        // This value is the baseline for the reward; any credit that reaches the server before the
        // wall is dismissed shows up as a difference from it.
        lastBalance = BalanceStore.getInstance(getActivity()).getSecondary();
        Log.d("NGHS_TJ", "onContentShow " + lastBalance);
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        // Poll the balance to detect the reward
        Log.d("NGHS_TJ", "onContentDismiss ");
        awaitingReward = true;
        requestBalance();
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
        Log.d("NGHS_TJ", "onRewardRequest " + quantity);
    }

    /**
     * Holds the offers only weakly, so a queued retry does not keep them alive; a message that
     * arrives after the owner is collected or after the reward was seen is ignored.
     */
    static private class WeakHandler extends Handler {
        final WeakReference<TapjoyOffers> owner;

        public WeakHandler(TapjoyOffers owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(final Message msg) {
            TapjoyOffers tapjoyOffers = owner.get();
            if (tapjoyOffers != null) {
                try {
                    if (tapjoyOffers.awaitingReward) {
                        tapjoyOffers.requestBalance();
                    }
                } catch (Throwable ex) {
                    Log.w("NGHS_DICO", "tjhm", ex);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops while paused; onResume restarts it if a reward is still awaited.
        handler.removeMessages(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (awaitingReward) {
            requestBalance();
        }
    }

    private void requestBalance() {
        // Dropping queued retries first keeps a pending message from sending a second request
        // alongside this one.
        handler.removeMessages(0);
        Tapjoy.getCurrencyBalance(this);
    }
}
