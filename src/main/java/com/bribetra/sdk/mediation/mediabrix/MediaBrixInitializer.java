/*
 * Starts the MediaBrix SDK at most once and defers work until the first display event from the
 * shared hub, which it treats as the ready signal. Callbacks passed to whenReady before then wait
 * in a queue. When that event arrives, the initializer marks itself initialized, unhooks itself
 * from the hub and runs the queued callbacks in order.
 */
package com.bribetra.sdk.mediation.mediabrix;

import android.content.Context;

import com.mediabrix.android.api.MediabrixAPI;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Initializes the MediaBrix SDK once and holds ready callbacks until it is initialized.
 */
public class MediaBrixInitializer {

    private MediaBrixEventHub eventListener = null;
    private boolean initialized = false;
    private boolean initializing = false;
    private Queue<ReadyCallback> pendingCallbacks = new ArrayDeque<>();
    private MediaBrixEventHub.DisplayCallback displayCallback = new MediaBrixEventHub.DisplayCallback() {
        @Override
        public void onVideoDisplayed(String tag) {
            synchronized (MediaBrixInitializer.this) {
                MediaBrixInitializer.this.initialized = true;

                if (MediaBrixInitializer.this.eventListener != null) {
                    // Once unhooked, later display events no longer reach this callback, so
                    // readiness is signalled only once.
                    MediaBrixInitializer.this.eventListener.displayCallback = null;
                }

                MediaBrixInitializer.this.eventListener = null;

                MediaBrixInitializer.this.initializing = false;

                ReadyCallback callback;

                // Callbacks run while the lock is held, in the order they were queued.
                while ((callback = MediaBrixInitializer.this.pendingCallbacks.poll()) != null) {
                    callback.onReady();
                }
            }
        }
    };

    public MediaBrixInitializer(MediaBrixEventHub eventListener) {
        this.eventListener = eventListener;
        this.eventListener.displayCallback = this.displayCallback;
    }

    public synchronized void initialize(Context context, String clientKey) {
        // Repeat calls, during or after startup, are ignored.
        if (this.initializing || this.initialized) {
            return;
        }

        this.initializing = true;

        MediabrixAPI.setDebug(false);
        // Passes the application context and registers the shared hub as the SDK's event listener.
        MediabrixAPI.getInstance().initialize(context.getApplicationContext(), "https://mobile.mediabrix.com/v2/manifest/", clientKey, this.eventListener);
    }

    /**
     * Runs the callback now if the SDK is initialized, otherwise queues it.
     */
    public synchronized void whenReady(ReadyCallback readyCallback) {
        if (!this.initialized) {
            this.pendingCallbacks.add(readyCallback);

        } else {
            readyCallback.onReady();

        }
    }

    public synchronized void removeReadyCallback(ReadyCallback callback) {
        // Lets a destroyed adapter withdraw a callback still waiting in the queue. It has no
        // effect once the queue has been drained.
        this.pendingCallbacks.remove(callback);
    }

    public interface ReadyCallback {
        void onReady();
    }
}
