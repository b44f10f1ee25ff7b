// Stand-in for the Tapjoy SDK: never connects, shows no offer and grants no balance; nothing
// reaches the network. connect reports a failure, getCurrencyBalance answers with a failure. A test
// may set a fill (setTestFill) or a currency balance (setTestBalance); nothing in the app calls them.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public final class Tapjoy {
    static boolean testFill = false;
    private static Integer testBalance = null;

    private Tapjoy() {
    }

    /** Test hook: when true, connect succeeds and placements get content. */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    /** Test hook: the balance getCurrencyBalance answers (null: a failure). */
    public static void setTestBalance(Integer balance) {
        testBalance = balance;
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, String> flags, TJConnectListener listener) {
        if (listener != null) {
            if (testFill) listener.onConnectSuccess();
            else listener.onConnectFailure();
        }
        return testFill;
    }

    public static boolean isConnected() {
        return testFill;
    }

    public static void setActivity(Activity activity) {
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(listener);
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        if (testBalance != null) listener.onGetCurrencyBalanceResponse("slots", testBalance);
        else listener.onGetCurrencyBalanceResponseFailure("not connected");
    }
}
