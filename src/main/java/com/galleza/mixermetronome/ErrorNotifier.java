/*
 * Shows a short toast telling a free user that an action is refused: one message for locked
 * presets and pro-only beat values, another for volume mixer edits.
 */
package com.galleza.mixermetronome;

import android.content.Context;
import android.widget.Toast;

/**
 * Tells a user of the free version that the feature just tried needs the pro version.
 */
public class ErrorNotifier {

    /**
     * For preset edits and pro-only beat values.
     */
    public void showLocked(Context context) {
        Toast.makeText(context, context.getString(R.string.pro_locked), Toast.LENGTH_SHORT).show();
    }

    /**
     * For volume mixer edits.
     */
    public void showError(Context context) {
        Toast.makeText(context, context.getString(R.string.pro_error), Toast.LENGTH_SHORT).show();
    }
}
