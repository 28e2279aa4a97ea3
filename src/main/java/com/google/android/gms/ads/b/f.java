package com.google.android.gms.ads.b;

import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.internal.akx;
import com.google.android.gms.internal.ig;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Links a container view to this holder; a view's first holder stays registered.
 */
public final class f {
    /**
     * Keys are held weakly, so an entry goes once its view is collected.
     */
    public static WeakHashMap<View, com.google.android.gms.ads.b.f> a;
    private akx b;
    private WeakReference<View> c;

    static {
        a = new WeakHashMap<>();
    }

    /**
     * Holds the container view weakly and the delegate that the native ad is forwarded to.
     */
    public f(View containerView, akx delegate) {
        this.c = new WeakReference<>(containerView);
        this.b = delegate;
    }

    public final void a(c nativeAd) {
        View view;
        if (this.c != null) {
            view = (View) this.c.get();
        } else {
            view = null;
        }
        // Without a live container view nothing is registered or forwarded.
        if (view == null) {
            ig.e("NativeAdViewHolder.setNativeAd containerView doesn't exist, returning");
            return;
        }
        if (!a.containsKey(view)) {
            a.put(view, this);
        }
        if (this.b != null) {
            try {
                this.b.a((com.google.android.gms.a.a) nativeAd.a());
            } catch (RemoteException e) {
                // A remote failure is logged, not rethrown.
                ig.b("Unable to call setNativeAd on delegate", e);
            }
        }
    }
}
