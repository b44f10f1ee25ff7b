// Stand-in for the Tapjoy TJPlacement: requestContent reports a failure (no content), unless a test
// set a fill (Tapjoy.setTestFill); showing filled content shows nothing and dismisses at once.
package com.tapjoy;

public class TJPlacement {
    private final TJPlacementListener listener;
    private boolean ready = false;

    TJPlacement(TJPlacementListener listener) {
        this.listener = listener;
    }

    public void requestContent() {
        if (Tapjoy.testFill) {
            ready = true;
            listener.onRequestSuccess(this);
            listener.onContentReady(this);
        } else {
            listener.onRequestFailure(this, new TJError(0, "no content"));
        }
    }

    public boolean isContentReady() {
        return ready;
    }

    public void showContent() {
        if (!ready) return;
        ready = false;
        listener.onContentShow(this);
        listener.onContentDismiss(this);
    }
}
