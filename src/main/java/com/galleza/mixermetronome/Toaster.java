/*
 * Shows any given text as a short toast in the given Context.
 */
package com.galleza.mixermetronome;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short status messages for the dialogs.
 */
public class Toaster {

    public void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
