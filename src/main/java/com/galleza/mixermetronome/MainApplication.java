/*
 * Holds state shared across the app's screens: the beat player, made once in onCreate, a reference
 * through which other screens reach the main activity, and a pro-unlocked flag that starts false.
 */
package com.galleza.mixermetronome;

import android.app.Application;

public class MainApplication extends Application {

    /**
     * Stays null until setMainActivity is called, so callers such as MoreFeaturesActivity check it
     * first.
     */
    MainActivity mainActivity = null;

    public BeatSoundStreamBufferManager getPlayer() {
        return player;
    }

    BeatSoundStreamBufferManager player = null;

    public void setProUnlocked(boolean unlocked) {
        this.proUnlocked = unlocked;
    }

    public boolean isProUnlocked() {
        return proUnlocked;
    }

    private boolean proUnlocked = false;

    public void setMainActivity(MainActivity m) { this.mainActivity = m; }
    public MainActivity getMainActivity() { return this.mainActivity; }
    @Override
    public void onCreate() {
        super.onCreate();
        // Built before any activity starts, with VolMixerDialog's maximum beat number value as its
        // argument.
        player = new BeatSoundStreamBufferManager(VolMixerDialog.MixerValue.MAX_BEAT_NUM_VALUE.getValue());
    }
}
