// Stand-in for the ad service's native ad, named as the app's f.java names it.
package com.google.android.gms.ads.b;

public interface c {
    com.google.android.gms.a.a a();
}
