// Stand-in for the ad service's object wrapper, named as the app's f.java names it.
package com.google.android.gms.a;

public interface a {
}
