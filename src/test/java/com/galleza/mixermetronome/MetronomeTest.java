/*
 * Robolectric tests of playback and the main controls. A listener on the shadow AudioTrack copies
 * every PCM chunk the player writes into one byte stream, so the tests can check the exact bytes
 * of each beat, the silence between clicks and the stop. Other tests drive the tempo wheel by
 * touch, the beat value list for free and pro users, the loading of the sound assets and the
 * sample scaling.
 */
package com.galleza.mixermetronome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleza.mixermetronome.BeatSoundStreamBufferManager.BufferState;
import com.galleza.mixermetronome.MainActivity.BeatSound;
import com.galleza.mixermetronome.SpinnerWheel.WheelView;
import com.galleza.mixermetronome.billing.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {

    /**
     * Filled from the player's audio thread while the test thread reads it, so both sides lock on
     * it.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            synchronized (written) {
                written.write(data, 0, data.length);
            }
        }
    };

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(recorder);
        BillingHelper.setTestPurchase(null);
    }

    private int writtenSize() {
        synchronized (written) {
            return written.size();
        }
    }

    private static void assertSilent(byte[] pcm, int from, int to) {
        for (int i = from; i < to; i++) {
            assertEquals("byte " + i, 0, pcm[i]);
        }
    }

    @Test
    public void playWritesAccentThenBeatsEachWithASubBeatAndSilenceBetween() throws Exception {
        MainActivity activity = AppDriver.launch().get();
        // Per the assertions below, item 119 is 120 BPM, meter item 2 is three beats, and beat
        // value row 1 gives one sub beat.
        activity.tempoWheel.setCurrentItem(119);
        activity.meterWheel.setCurrentItem(2);
        activity.findViewById(R.id.button_beat_value).performClick();
        AppDriver.clickLatestDialogItem(1);
        assertEquals(120, activity.bpm);
        assertEquals(3, activity.beatsPerBar);
        assertEquals(1, activity.subDivision);

        // Registered only now, so the recording starts with the first beat played.
        ShadowAudioTrack.addAudioDataListener(recorder);
        Button play = (Button) activity.findViewById(R.id.button_play);
        play.performClick();
        assertEquals(activity.getString(R.string.main_stop), play.getText().toString());
        // 44100 × 60 / 120 × 2 = 44100 bytes, which is half a second of 2-byte samples at 44100
        // per second.
        int beatLength = 44100 * 60 / 120 * 2;
        long deadline = System.currentTimeMillis() + 10000;
        // Waits for four beats, at most 10 s.
        while (writtenSize() < 4 * beatLength && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Runs the UI updates the beat timing posted.
        AppDriver.idle();
        // currentBeat points past the lit beat, so this steps back one and wraps: currentBeat 0
        // gives index 2.
        int focused = ((activity.currentBeat - 1) + 3) % 3;
        PorterDuffColorFilter focusedFilter = new PorterDuffColorFilter(activity.focusedColor, PorterDuff.Mode.SRC_IN);
        assertEquals(focusedFilter, ((ImageView) activity.progressiveBar.getChildAt(focused)).getColorFilter());
        assertTrue(!focusedFilter.equals(((ImageView) activity.progressiveBar.getChildAt((focused + 1) % 3)).getColorFilter()));

        play.performClick();
        assertEquals(activity.getString(R.string.main_play), play.getText().toString());
        // Nothing may be written after stop, so the size must not grow during 800 ms.
        int stoppedAt = writtenSize();
        Thread.sleep(800);
        assertEquals("stop ends the writing", stoppedAt, writtenSize());
        assertTrue(stoppedAt >= 4 * beatLength);

        byte[] pcm;
        synchronized (written) {
            pcm = written.toByteArray();
        }
        BeatSoundStreamBufferManager player = activity.player;
        // Holds a buffer for reading so the scaled sounds cannot change while they are compared;
        // it is released below.
        int buffer = player.acquireBuffer(BufferState.READING);
        // With one sub beat, the sub beat starts half a beat in, at 22050 bytes.
        int clickLength = beatLength / 2;
        for (int beat = 0; beat < 4; beat++) {
            // Three beats a bar: beats 0 and 3 are accents, beats 1 and 2 middle sounds.
            BeatSound sound = (beat % 3 == 0) ? BeatSound.ACCENT_SOUND : BeatSound.MIDDLE_SOUND;
            int soundLength = player.getSoundLength(sound);
            int subLength = player.getSoundLength(BeatSound.SUB_BEAT_SOUND);
            int start = beat * beatLength;
            // Each beat's scaled copy from the buffer must appear byte for byte at its offset, up
            // to the sound's own length.
            assertArrayEquals(Arrays.copyOf(player.getSoundData(buffer, beat % 3, sound), soundLength),
                    Arrays.copyOfRange(pcm, start, start + soundLength));
            assertSilent(pcm, start + soundLength, start + clickLength);
            assertArrayEquals(Arrays.copyOf(player.getSoundData(buffer, beat % 3, BeatSound.SUB_BEAT_SOUND), subLength),
                    Arrays.copyOfRange(pcm, start + clickLength, start + clickLength + subLength));
            assertSilent(pcm, start + clickLength + subLength, start + beatLength);
        }
        player.releaseBuffer(buffer);
        // Compares the first 1000 samples of the accent with those of the second beat; the accent
        // must be over 1.5 times louder.
        assertTrue("the accent is louder", AppDriver.peak(pcm, 0, 2000) > 3 * AppDriver.peak(pcm, beatLength, beatLength + 2000) / 2);
    }

    @Test
    public void draggingTheTempoWheelStepsItAndAPlayingMetronomeResyncsWhenTheDragEnds() throws Exception {
        MainActivity activity = AppDriver.launch().get();
        activity.findViewById(R.id.button_play).performClick();
        // Kept to tell whether the beat timer gets replaced.
        Timer oldTempoTimer = activity.beatTimer;
        WheelView wheel = activity.tempoWheel;
        // One item of the tempo wheel in pixels, the same 36 dp as WheelView uses.
        int step = (int) (36 * activity.density);
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        // Up by two items plus 5 px gives two steps, from the default 60 to 62, which the tempo
        // table marks Larghetto.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 200 - 2 * step - 5, 0));
        assertEquals(62, activity.bpm);
        assertEquals("Larghetto", ((TextView) activity.findViewById(R.id.text_tempo_marking)).getText().toString());
        // Over a second of beats during the drag must leave the timer as it was.
        Thread.sleep(1100);
        assertTrue("the beat goes on at the old tempo while dragging", oldTempoTimer == activity.beatTimer);

        // The lift ends the drag, and the metronome then swaps in a new timer, awaited for up to 3
        // s.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 200 - 2 * step - 5, 0));
        long deadline = System.currentTimeMillis() + 3000;
        while (oldTempoTimer == activity.beatTimer && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue("resynced after the drag", oldTempoTimer != activity.beatTimer);
        // Stops playback so no timer outlives the test.
        activity.findViewById(R.id.button_play).performClick();
    }

    @Test
    public void beatPopupRowsAreValuesAndAFreeUserCannotChooseAProValue() {
        MainActivity activity = AppDriver.launch().get();
        Button beatValue = (Button) activity.findViewById(R.id.button_beat_value);

        beatValue.performClick();
        // A free user gets 13 rows. Row 8 is refused with the locked message and the value stays
        // 0.
        assertEquals(13, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        AppDriver.clickLatestDialogItem(8);
        assertEquals(0, activity.subDivision);
        assertEquals(activity.getString(R.string.pro_locked), ShadowToast.getTextOfLatestToast());
        beatValue.performClick();
        // Row 12 is refused too, while row 4 is taken.
        AppDriver.clickLatestDialogItem(12);
        assertEquals(0, activity.subDivision);
        beatValue.performClick();
        AppDriver.clickLatestDialogItem(4);
        assertEquals(4, activity.subDivision);

        // The purchase is set before the new launch so the new activity sees it.
        BillingHelper.setTestPurchase(MainActivity.SKU_PRO);
        activity = AppDriver.launch().get();
        beatValue = (Button) activity.findViewById(R.id.button_beat_value);
        beatValue.performClick();
        // A pro user gets 44 rows. Row 20 shows as 21, and row 8 shows no text but a drawable
        // above it.
        assertEquals(44, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        AppDriver.clickLatestDialogItem(20);
        assertEquals(20, activity.subDivision);
        assertEquals("21", beatValue.getText().toString());
        beatValue.performClick();
        AppDriver.clickLatestDialogItem(8);
        assertEquals(8, activity.subDivision);
        assertEquals("", beatValue.getText().toString());
        assertTrue(beatValue.getCompoundDrawables()[1] != null);
    }

    @Test
    public void eachSoundLoadsFromTheArrayStartWithoutTheWavHeader() throws Exception {
        MainActivity activity = AppDriver.launch().get();
        byte[][] masters = {activity.player.accentStream, activity.player.strongStream,
                activity.player.middleStream, activity.player.subBeatStream};
        int[] names = {R.string.BeatSoundStreamBufferManager_audio_file1, R.string.BeatSoundStreamBufferManager_audio_file2,
                R.string.BeatSoundStreamBufferManager_audio_file3, R.string.BeatSoundStreamBufferManager_audio_file4};
        for (int i = 0; i < 4; i++) {
            byte[] file;
            try (InputStream in = activity.getAssets().open(activity.getString(names[i]))) {
                // available() is taken as the asset's whole size, and the read count below
                // confirms it.
                file = new byte[in.available()];
                assertEquals(file.length, in.read(file));
            }
            int length = activity.player.getSoundLength(BeatSound.values()[i]);
            // The 44-byte WAV header is dropped: the loaded sound is the rest of the file,
            // starting at index 0 of its master array.
            assertEquals(file.length - 44, length);
            assertArrayEquals(Arrays.copyOfRange(file, 44, file.length), Arrays.copyOf(masters[i], length));
        }
    }

    @Test
    public void scalingKeepsSamplesWhoseLowByteIsHigh() {
        BeatSoundStreamBufferManager player = AppDriver.launch().get().player;
        // 0x0280 = 640: the low byte 0x80 is negative as a signed byte.
        player.accentStream[0] = (byte) 0x80;
        player.accentStream[1] = 0x02;
        // The assertion below expects these arguments to leave the sample unchanged.
        player.fillBuffer(0, true, false, 10);
        int buffer = player.acquireBuffer(BufferState.READING);
        byte[] scaled = player.getSoundData(buffer, 0, BeatSound.ACCENT_SOUND);
        player.releaseBuffer(buffer);
        // Reading the low byte as signed would give -128 | 0x200 = -128 instead of 640.
        assertEquals(640, (short) ((scaled[0] & 0xFF) | (scaled[1] << 8)));
    }
}
