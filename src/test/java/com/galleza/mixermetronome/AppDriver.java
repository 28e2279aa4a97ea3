/*
 * Helpers for the Robolectric tests: start the launcher activity, run the main looper's queued
 * work, find dialog fragments by tag, tap rows of the newest list dialog, write default
 * preferences and measure PCM loudness. Most helpers end by idling the main looper, so work posted
 * by a click has run before the test checks the result.
 */
package com.galleza.mixermetronome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way the launcher does and drives it from the UI thread's side.
 */
class AppDriver {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The manifest's MAIN/LAUNCHER activity, built from the package manager's launch intent.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() {
        // Resolving the launch intent checks the manifest's entry too; a missing launcher entry
        // gives a null intent here.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        try {
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, resume and the first layout.
            ActivityController<MainActivity> controller = (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, intent).setup();
            // Runs posted work, such as dialogs shown at first start, before the test looks.
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T fragment(Activity activity, String tag) {
        // Idle first so pending fragment transactions have committed and the tag can be found.
        idle();
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    static void clickLatestDialogItem(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The newest dialog must be an AlertDialog with a list; the position doubles as the row
        // id.
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    static void setPreference(String key, Object value) {
        if (value instanceof Boolean) {
            // commit writes at once, so the app sees the value on its next read.
            PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(key, (String) value).commit();
        }
    }

    /**
     * The largest magnitude among the 16-bit little-endian samples in pcm[from..to).
     */
    static int peak(byte[] pcm, int from, int to) {
        int peak = 0;
        for (int i = from; i < to; i += 2) {
            // The low byte is read unsigned and the high byte signed. 0x80, 0x02 give 640, and
            // 0x00, 0x80 give -32768, whose magnitude 32768 fits the int. The span must hold whole
            // samples, since pcm[i + 1] is read.
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
        }
        return peak;
    }
}
