// Stand-in for the Millennial Media SDK entry point: initialising does nothing; nothing reaches the
// network.
package com.millennialmedia;

import android.app.Application;

public final class MMSDK {
    private MMSDK() {
    }

    public static void initialize(Application application) {
    }
}
