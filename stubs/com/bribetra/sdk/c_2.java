// Stand-in for the Bribetra SDK's interstitial listener (obfuscated name c_2). The stand-in only
// ever calls a() (loaded) and a(String) (no ad).
package com.bribetra.sdk;

public abstract class c_2 {
    public abstract void a();

    public abstract void b();

    public abstract void a(String error);

    public abstract void c();

    public abstract void d();
}
