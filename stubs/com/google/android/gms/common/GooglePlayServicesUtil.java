// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common.GooglePlayServicesUtil):
// answers as a device without Play services (SERVICE_MISSING) unless a test sets another answer.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    private static volatile int availability = ConnectionResult.SERVICE_MISSING;

    public static int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    /** Test hook: the answer isGooglePlayServicesAvailable gives (ConnectionResult.SUCCESS = available). */
    public static void setTestAvailability(int result) {
        availability = result;
    }
}
