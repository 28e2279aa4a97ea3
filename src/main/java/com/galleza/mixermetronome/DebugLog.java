/*
 * Routes debug messages to the Android log only while the static enabled flag is true.
 */
package com.galleza.mixermetronome;

import android.util.Log;

public class DebugLog {
    static boolean enabled = false;
    
    static void logDebug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
