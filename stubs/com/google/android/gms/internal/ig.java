// Stand-in for the ad service's logger, named as the app's f.java names it.
package com.google.android.gms.internal;

import android.util.Log;

public final class ig {

    public static void e(String message) {
        Log.e("Ads", message);
    }

    public static void b(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
