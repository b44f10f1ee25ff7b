/*
 * Delays and merges sync requests. scheduleDelayedSync replaces any waiting message with one due
 * in 3 seconds. handleMessage then calls runSync on the owning ContribSync with the application
 * context. Both the owner and the context are held weakly, so if either has been collected the
 * message does nothing.
 */
package fr.torralio.android.dictionnaires.contribs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/* package */ class SyncHandler extends Handler {

    private static final int MSG_CONTRIB_SUBMISSION = 2;
    private final WeakReference<ContribSync> ownerRef;

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that creates the
     * ContribSync.
     */
    public SyncHandler(ContribSync owner) {
        this.ownerRef = new WeakReference<ContribSync>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        final ContribSync owner = this.ownerRef.get();
        if (owner == null) {
            return;
        }
        try {
            switch (msg.what) {
            case MSG_CONTRIB_SUBMISSION:
                //noinspection unchecked
                final WeakReference<Context> contextRef = (WeakReference<Context>) msg.obj;
                final Context context = contextRef.get();
                if (context != null) {
                    owner.runSync(context, false);
                }
                break;
            }
            super.handleMessage(msg);
        } catch (Throwable th) {
            Log.w("NGHS_DICO", "cmls", th);
        }
    }

    public void scheduleDelayedSync(Context ctx) {
        if (ctx != null) {
            // Removing first means several calls within 3 s produce a single sync, 3 s after the
            // last call.
            this.removeMessages(MSG_CONTRIB_SUBMISSION);
            this.sendMessageDelayed(this.obtainMessage(MSG_CONTRIB_SUBMISSION, 0, 0, new WeakReference<Context>(ctx.getApplicationContext())), 3000);
        }
    }

    public void cancelSync() {
        this.removeMessages(MSG_CONTRIB_SUBMISSION);
    }
}
