/*
 * Robolectric tests of the volume mixer and the preset lists. Pro tests set a test purchase before
 * launching, and helpers idle the main looper after clicks so dialogs and fragments settle. The
 * checks cover mixer levels that are saved and heard in the scaled beat sounds, and user presets
 * that are added, loaded, moved, deleted and kept across activity recreation. They also cover
 * automatic presets saved on play, refusals without the purchase, and the PresetManager file round
 * trip and list limits.
 */
package com.galleza.mixermetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.galleza.mixermetronome.BeatSoundStreamBufferManager.BufferState;
import com.galleza.mixermetronome.MainActivity.BeatSound;
import com.galleza.mixermetronome.billing.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MixerPresetTest {

    @After
    public void tearDown() {
        BillingHelper.setTestPurchase(null);
    }

    private static int beatPeak(MainActivity activity, int beat, BeatSound sound) {
        BeatSoundStreamBufferManager player = activity.player;
        int buffer = player.acquireBuffer(BufferState.READING);
        // Peak over the sound's real length in the beat's scaled copy, taken while the buffer is
        // held for reading.
        int peak = AppDriver.peak(player.getSoundData(buffer, beat, sound), 0, player.getSoundLength(sound));
        player.releaseBuffer(buffer);
        return peak;
    }

    private static VolMixerDialog openMixer(MainActivity activity) {
        activity.findViewById(R.id.button_vol_mixer).performClick();
        return AppDriver.fragment(activity, "VolMixerDialog");
    }

    private static PresetDialogFragment openPresets(MainActivity activity) {
        activity.findViewById(R.id.button_preset).performClick();
        return AppDriver.fragment(activity, "PresetDialogFragment");
    }

    private static void click(PresetDialogFragment presets, int id) {
        presets.dialog.findViewById(id).performClick();
        AppDriver.idle();
    }

    private static void clickRow(PresetDialogFragment presets, int row, int buttonId) {
        ListView list = (ListView) presets.dialog.findViewById(R.id.popup_preset_list);
        // Builds a fresh row view from the adapter rather than finding one on screen, and the
        // row's click handlers come with it. buttonId 0 clicks the row itself.
        android.view.View view = list.getAdapter().getView(row, null, list);
        (buttonId == 0 ? view : view.findViewById(buttonId)).performClick();
        AppDriver.idle();
    }

    @Test
    public void mixerRaisesABeatKeepsItAndPlaysItLouder() {
        BillingHelper.setTestPurchase(MainActivity.SKU_PRO);
        MainActivity activity = AppDriver.launch().get();
        int before = beatPeak(activity, 1, BeatSound.MIDDLE_SOUND);

        VolMixerDialog mixer = openMixer(activity);
        // Two clicks from the default 5 give 7.
        mixer.mainUpButtons.get(1).performClick();
        mixer.mainUpButtons.get(1).performClick();
        assertEquals("7", mixer.mainValueTexts.get(1).getText().toString());
        // OK stores the levels and turns the mixer on, as the mode text shows.
        mixer.dialog.findViewById(R.id.popup_volmixer_butt_ok).performClick();
        AppDriver.idle();

        assertEquals(activity.getString(R.string.main_vol_mixer_on),
                ((TextView) activity.findViewById(R.id.text_vol_mixer_mode)).getText().toString());
        mixer = openMixer(activity);
        assertEquals(7, mixer.mainBars.get(1).getProgress());
        // Beat 0 keeps the default 5.
        assertEquals(5, mixer.mainBars.get(0).getProgress());
        int after = beatPeak(activity, 1, BeatSound.MIDDLE_SOUND);
        // Raising the level from 5 to 7 must raise the peak by over 30 percent.
        assertTrue(after + " > " + before, after > before * 13 / 10);
    }

    @Test
    public void presetsAddSelectMoveDeleteAndSurviveRecreation() {
        BillingHelper.setTestPurchase(MainActivity.SKU_PRO);
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        PresetDialogFragment presets = openPresets(activity);
        // Adds the current 60 BPM setting. Selecting the row after moving the wheel to 150 brings
        // 60 back.
        click(presets, R.id.popup_preset_butt_add);
        activity.tempoWheel.setCurrentItem(149);
        assertEquals(150, activity.bpm);
        clickRow(presets, 0, 0);
        assertEquals(60, activity.bpm);

        activity.tempoWheel.setCurrentItem(149);
        click(presets, R.id.popup_preset_butt_add);
        assertEquals(2, presets.myPresetManager.getPresetCount());
        // Moving row 1 up swaps it with row 0, so [60, 150] becomes [150, 60].
        clickRow(presets, 1, R.id.popup_preset_list_item_moveup);
        assertEquals(150, presets.myPresetManager.getPreset(0).bpm);
        assertEquals(60, presets.myPresetManager.getPreset(1).bpm);
        activity.tempoWheel.setCurrentItem(99);
        // The new preset is appended last, giving [150, 60, 100]; deleting row 0 then leaves [60,
        // 100].
        click(presets, R.id.popup_preset_butt_add);
        clickRow(presets, 0, R.id.popup_preset_list_item_delete);
        assertEquals(2, presets.myPresetManager.getPresetCount());
        assertEquals(60, presets.myPresetManager.getPreset(0).bpm);

        // A recreated activity has to read the presets back from storage.
        controller.recreate();
        AppDriver.idle();
        presets = openPresets(controller.get());
        assertEquals(2, presets.myPresetManager.getPresetCount());
        assertEquals(60, presets.myPresetManager.getPreset(0).bpm);
        assertEquals(100, presets.myPresetManager.getPreset(1).bpm);
    }

    @Test
    public void playingKeepsTheSettingAsAnAutoPresetNewestFirst() {
        MainActivity activity = AppDriver.launch().get();
        // Each play saves the setting to the auto list, first at 60 and then at 90; the newest is
        // row 0.
        activity.findViewById(R.id.button_play).performClick();
        activity.findViewById(R.id.button_play).performClick();
        activity.tempoWheel.setCurrentItem(89);
        activity.findViewById(R.id.button_play).performClick();
        activity.findViewById(R.id.button_play).performClick();

        PresetDialogFragment presets = openPresets(activity);
        assertEquals(2, presets.autoPresetManager.getPresetCount());
        assertEquals(90, presets.autoPresetManager.getPreset(0).bpm);
        assertEquals(60, presets.autoPresetManager.getPreset(1).bpm);
    }

    @Test
    public void withoutThePurchaseMixerAndPresetEditsAreRefused() {
        MainActivity activity = AppDriver.launch().get();
        // Leaves an auto preset at 60 BPM, then moves the wheel to 100.
        activity.findViewById(R.id.button_play).performClick();
        activity.findViewById(R.id.button_play).performClick();
        activity.tempoWheel.setCurrentItem(99);

        VolMixerDialog mixer = openMixer(activity);
        // Refused: the bar stays at 5 and the error toast shows.
        mixer.mainUpButtons.get(1).performClick();
        assertEquals(5, mixer.mainBars.get(1).getProgress());
        assertEquals(activity.getString(R.string.pro_error), ShadowToast.getTextOfLatestToast());
        int[] mode = new int[1];
        int[] main = new int[4];
        // The stored levels are unchanged too; loadVolMixer fills the mode, main and sub arrays.
        activity.loadVolMixer(mode, main, new int[4]);
        assertEquals(5, main[1]);
        mixer.dismiss();

        PresetDialogFragment presets = openPresets(activity);
        String locked = activity.getString(R.string.pro_locked);
        click(presets, R.id.popup_preset_butt_add);
        assertEquals(locked, ShadowToast.getTextOfLatestToast());
        assertEquals(0, presets.myPresetManager.getPresetCount());
        // The auto list, preselected, holds the setting played at 60 BPM.
        ShadowToast.reset();
        // Loading row 0 is refused, so the tempo stays 100, not the preset's 60.
        clickRow(presets, 0, 0);
        assertEquals(locked, ShadowToast.getTextOfLatestToast());
        assertEquals(100, activity.bpm);
        ShadowToast.reset();
        // Deleting is refused as well, and the auto preset stays.
        clickRow(presets, 0, R.id.popup_preset_list_item_delete);
        assertEquals(locked, ShadowToast.getTextOfLatestToast());
        assertEquals(1, presets.autoPresetManager.getPresetCount());
    }

    @Test
    public void presetFileRoundTripKeepsPresetsInOrder() {
        // Two managers of one type share storage, so the second one's load sees what addPreset on
        // the first saved.
        PresetManager saved = presetManager(PresetManager.PresetType.PRESET_TYPE_MY);
        int[] main = new int[16];
        int[] sub = new int[16];
        // Values 0 to 10 in each slot, with the two arrays reversed, so a swap or shift of fields
        // fails.
        for (int i = 0; i < 16; i++) {
            main[i] = i % 11;
            sub[i] = 10 - i % 11;
        }
        Preset first = new Preset();
        first.set(300, 7, 20, main, sub);
        saved.addPreset(first);
        Preset second = new Preset();
        second.set(45, 16, 3, sub, main);
        saved.addPreset(second);

        PresetManager loaded = presetManager(PresetManager.PresetType.PRESET_TYPE_MY);
        loaded.load();
        assertEquals(2, loaded.getPresetCount());
        Preset[] expected = {first, second};
        for (int i = 0; i < 2; i++) {
            Preset preset = loaded.getPreset(i);
            assertEquals(expected[i].bpm, preset.bpm);
            assertEquals(expected[i].meter, preset.meter);
            assertEquals(expected[i].beatValue, preset.beatValue);
            org.junit.Assert.assertArrayEquals(expected[i].beatPattern, preset.beatPattern);
            org.junit.Assert.assertArrayEquals(expected[i].mixVolumes, preset.mixVolumes);
        }
    }

    private static PresetManager presetManager(PresetManager.PresetType type) {
        PresetManager manager = new PresetManager();
        manager.init(AppDriver.context());
        manager.setPresetType(type);
        return manager;
    }

    private static Preset preset(int bpm) {
        Preset preset = new Preset();
        preset.set(bpm, 4, 0, new int[16], new int[16]);
        return preset;
    }

    @Test
    public void fullPresetListsLoseNothingToARepeatOrToTheirSize() {
        PresetManager auto = presetManager(PresetManager.PresetType.PRESET_TYPE_AUTO);
        // Adds 40 to 59; newest comes first, so row 19 is 40.
        for (int bpm = 40; bpm < 60; bpm++) {
            auto.addPreset(preset(bpm));
        }
        // A repeat of 50 keeps the count at 20 and 40 stays last, so the repeat does not push out
        // the oldest.
        auto.addPreset(preset(50));
        assertEquals(20, auto.getPresetCount());
        assertEquals(40, auto.getPreset(19).bpm);

        PresetManager my = presetManager(PresetManager.PresetType.PRESET_TYPE_MY);
        // 101 presets, 40 to 140, all survive a reload in the order added.
        for (int bpm = 40; bpm < 141; bpm++) {
            my.addPreset(preset(bpm));
        }
        PresetManager loaded = presetManager(PresetManager.PresetType.PRESET_TYPE_MY);
        loaded.load();
        assertEquals(101, loaded.getPresetCount());
        assertEquals(140, loaded.getPreset(100).bpm);
    }
}
