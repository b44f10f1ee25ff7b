// Stand-in for the Google Mobile Ads AdMobAdapter (the app only names its class for network extras).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
