// Stand-in for the ad service's remote native ad delegate, named as the app's f.java names it.
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface akx {
    void a(com.google.android.gms.a.a nativeAd) throws RemoteException;
}
