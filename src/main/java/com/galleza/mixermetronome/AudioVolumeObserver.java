/*
 * Watches whatever content URI it is registered for. On each change it writes a debug line and
 * posts a message to the handler it was built with, with what and obj both 0. The observer's own
 * callbacks also run on that same handler.
 */
package com.galleza.mixermetronome;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;

public class AudioVolumeObserver extends ContentObserver {

    private final Context context;
    private final Handler handler;
    private String volumeTag;

    public AudioVolumeObserver(Context context, Handler handler){
        super(handler);
        this.handler = handler;
        this.context = context;
        this.volumeTag = this.context.getString(R.string.AudioVolumeObserverTAG);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        DebugLog.logDebug(volumeTag, context.getString(R.string.AudioVolumeObserver_vol_change));

        // Only a fixed signal reaches the handler, and no volume level travels in the message.
        Message message = new Message();
        message.what = 0;
        message.obj = 0;
        handler.sendMessage(message);
    }
}
