/*
 * Links a native ad to a container view. The constructor keeps the view weakly, together with a
 * delegate. a(...) records this holder in a static map keyed by that view, then passes the ad's
 * a() result to the delegate.
 */
package com.google.android.gms.ads.b;

import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.internal.akx;
import com.google.android.gms.internal.ig;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class f {
    /**
     * Keys are held weakly, so an entry goes away once its view is collected; the first holder
     * recorded for a view stays.
     */
    public static WeakHashMap<View, f> a;
    private akx delegate;
    private WeakReference<View> containerView;

    static {
        a = new WeakHashMap<>();
    }

    /**
     * Holds the container view weakly and the delegate that the native ad is forwarded to.
     */
    public f(View containerView, akx delegate) {
        this.containerView = new WeakReference<>(containerView);
        this.delegate = delegate;
    }

    public final void a(c nativeAd) {
        View view;
        if (this.containerView != null) {
            view = this.containerView.get();
        } else {
            view = null;
        }
        // When the view was never given or has been collected, the method returns early, leaving
        // the map and the delegate untouched.
        if (view == null) {
            ig.e("NativeAdViewHolder.setNativeAd containerView doesn't exist, returning");
            return;
        }
        if (!a.containsKey(view)) {
            a.put(view, this);
        }
        if (this.delegate != null) {
            try {
                this.delegate.a((com.google.android.gms.a.a) nativeAd.a());
            } catch (RemoteException e) {
                ig.b("Unable to call setNativeAd on delegate", e);
            }
        }
    }
}
