/*
 * Runs a metronome screen: two wheels set tempo and meter, a button sets the clicks per beat, and
 * play starts a Timer whose task writes each beat's 16-bit PCM into a streaming AudioTrack and
 * posts a message so the flash bar lights that beat on the UI thread. Sound data and per-beat
 * volume buffers come from the application's shared player, which the mixer dialog and preset
 * restore refill. The fields bpm, beatsPerBar, subDivision, currentBeat and resyncRequested are
 * written by UI callbacks and read by the timer thread. A tempo change only sets resyncRequested,
 * and the next beat answers it by restarting the timer. Billing decides free or pro mode, which
 * gates beat values and the ad.
 */
package com.galleza.mixermetronome;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.galleza.mixermetronome.SpinnerWheel.OnWheelChangedListener;
import com.galleza.mixermetronome.SpinnerWheel.OnWheelScrollListener;
import com.galleza.mixermetronome.SpinnerWheel.TempoTable;
import com.galleza.mixermetronome.SpinnerWheel.WheelView;
import com.galleza.mixermetronome.SpinnerWheel.adapters.WheelArrayAdapter;
import com.galleza.mixermetronome.SpinnerWheel.adapters.WheelNumericAdapter;
import com.galleza.mixermetronome.billing.BillingHelper;
import com.galleza.mixermetronome.billing.BillingResult;
import com.galleza.mixermetronome.billing.Inventory;
import com.galleza.mixermetronome.billing.Purchase;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Screen size in dp, set in onCreate as pixels divided by density; for example, 1080 px at
     * density 3 gives 360.
     */
    static int screenHeightDp;
    static int screenWidthDp;

    AudioTrack audioTrack;
    AudioVolumeObserver mSettingsObserver;

    private String logTag;
    PrefStore prefStore;

    final boolean debugMode = false;
    final boolean testMode = false;

    /**
     * Pro beat values run from 0 to 43; values 12 to 43 are shown as the numbers 13 to 44.
     */
    final private int MAX_COUNT_BEAT_PRO = 44;
    /**
     * Values 0 to 11 are the image values, one for each entry of beatDrawables.
     */
    final private int FIRST_SUB_DIVISION_INDEX = 12;
    /**
     * The last seven image values, 5 to 11, are pro only.
     */
    final private int PRO_BEAT_COUNT = 7;

    private BroadcastReceiver screenReceiver = null;

    public boolean screenOn = true;

    /**
     * Filled in onCreate with 5 to 11 and scanned by isProBeat.
     */
    int[] mBeatIndexOfProBeat = new int[PRO_BEAT_COUNT];

    AdView mAdView = null;

    //for BPM
    final private int MIN_BPM = 1;
    final private int MAX_BPM = 600;

    /**
     * Set by applyPurchase from the application's unlock flag.
     */
    private AppMode appMode = AppMode.APP_MODE_NOT_ASSIGNED;
    PlayState playState = PlayState.STOPPED;
    /**
     * The flag that start, stop and the timer check; playState is changed alongside it.
     */
    Boolean isPlaying = false;
    Timer beatTimer = null;
    Timer flashTimer = null;
    /**
     * Set by the end of a tempo scroll and by restoreState, and cleared by the next playBeat,
     * which then restarts the timer.
     */
    boolean resyncRequested = false;
    FlashStyle mFlashStyle = FlashStyle.STYLE1;
    /**
     * Used to turn pixels into dp and to size the 2 dp cell margins.
     */
    float density = 0.0f;
    float densityDpi = 0.0f;
    int beatsPerBar = 4;
    /**
     * Index of the next beat in the bar, advanced by playBeat on the timer thread and wrapped when
     * it reaches beatsPerBar.
     */
    int currentBeat = 0;
    /**
     * The beat value, 0 to 43; each beat plays subDivision + 1 clicks.
     */
    int subDivision = 0;
    public int bpm = 60;
    LinearLayout progressiveBar = null;
    long lastScrollTime = 0L;
    AudioTrackHolderPlaceholderGuard guardUnused;

    /**
     * Chooses which sample a click plays: the accent on beat 0, strong on an even meter's middle
     * beat, middle otherwise, and the sub-beat sound for the extra clicks.
     */
    public enum BeatSound {
        ACCENT_SOUND,
        STRONG_SOUND,
        MIDDLE_SOUND,
        SUB_BEAT_SOUND
    }

    enum AppMode {
        APP_MODE_NOT_ASSIGNED,
        APP_MODE_FREE,
        APP_MODE_PRO
    }

    enum PlayState {
        STOPPED,
        PLAYING
    }

    /**
     * STYLE1 draws the flash bar's cells square, STYLE2 round.
     */
    enum FlashStyle {
        STYLE1,
        STYLE2
    }

    /**
     * Type of the unused guardUnused field; it holds nothing.
     */
    static class AudioTrackHolderPlaceholderGuard {
    }

    /**
     * The sample rate of the four sound assets, which the AudioTrack plays at.
     */
    static final int SAMPLE_RATE = 44100;
    /**
     * Product id checked in the inventory at startup and bought in onProUpgradeClick.
     */
    static final String SKU_PRO = "pro_version";
    /**
     * AudioVolumeObserver sends what 0 on every volume change.
     */
    static final int MSG_VOLUME_CHANGED = 0;
    /**
     * Posted by playBeat once per beat, with the beat index in arg1.
     */
    static final int MSG_FLASH_BEAT = 1;

    /**
     * Indexed by beat value in getBeatDrawable, so only values 0 to 11 have a drawable.
     */
    final private int[] beatDrawables = {
            R.drawable.beat_value_0, R.drawable.beat_value_1, R.drawable.beat_value_2, R.drawable.beat_value_3,
            R.drawable.beat_value_4, R.drawable.beat_value_5, R.drawable.beat_value_6, R.drawable.beat_value_7,
            R.drawable.beat_value_8, R.drawable.beat_value_9, R.drawable.beat_value_10, R.drawable.beat_value_11};

    BeatSoundStreamBufferManager player = null;
    BillingHelper billingHelper = null;
    final MainHandler handler = new MainHandler(this);
    WheelView tempoWheel = null;
    WheelView meterWheel = null;
    TextView tempoMarkingText = null;
    TextView volMixerModeText = null;
    Button beatValueButton = null;
    Button playButton = null;
    int barColor = Color.GRAY;
    int focusedColor = Color.RED;

    /**
     * Runs the volume observer's notices and the beat timer's flashes on the UI thread.
     */
    static class MainHandler extends Handler {
        /**
         * A weak reference lets a destroyed activity be collected while messages are still queued;
         * such messages are then dropped.
         */
        private final WeakReference<MainActivity> activityReference;

        MainHandler(MainActivity activity) {
            // Bound to the main looper, so handleMessage runs on the UI thread even when the timer
            // thread sends the message.
            super(Looper.getMainLooper());
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            if (msg.what == MSG_VOLUME_CHANGED) {
                activity.applySafeVolume();
            } else if (msg.what == MSG_FLASH_BEAT) {
                activity.updateFlashBar(msg.arg1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        // Density and screen size are read once here, before the flash bar and dialogs use them.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        densityDpi = metrics.densityDpi;
        screenHeightDp = (int) (metrics.heightPixels / density);
        screenWidthDp = (int) (metrics.widthPixels / density);

        // The last PRO_BEAT_COUNT image values are for the pro version only.
        for (int i = 0; i < PRO_BEAT_COUNT; i++) {
            // For example, i = 0 gives 12 - 7 + 0 = 5 and i = 6 gives 11.
            mBeatIndexOfProBeat[i] = FIRST_SUB_DIVISION_INDEX - PRO_BEAT_COUNT + i;
        }

        // The player lives in the application, so its buffers outlast this activity; it is bound
        // to this activity before any beat is played.
        MainApplication app = (MainApplication) getApplication();
        app.setMainActivity(this);
        player = app.getPlayer();
        player.initialize(this);

        progressiveBar = findViewById(R.id.flash_bar);
        tempoMarkingText = findViewById(R.id.text_tempo_marking);
        volMixerModeText = findViewById(R.id.text_vol_mixer_mode);
        beatValueButton = findViewById(R.id.button_beat_value);
        playButton = findViewById(R.id.button_play);
        setUpWheels();
        updateBeatValueButton();
        updateVolMixerModeText();

        // Watches every system setting and its descendants; a volume change arrives as
        // MSG_VOLUME_CHANGED and reapplies the safe volume.
        mSettingsObserver = new AudioVolumeObserver(this, handler);
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsObserver);

        MobileAds.initialize(this);
        mAdView = findViewById(R.id.ad_view);
        // A failed setup goes straight to free mode; otherwise the inventory query decides.
        billingHelper = new BillingHelper(this);
        billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (result.isFailure()) {
                    applyPurchase(false);
                    return;
                }
                billingHelper.queryInventoryAsync(new BillingHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                        // Pro only when the query succeeds and the inventory holds SKU_PRO; a
                        // failed query gives free mode.
                        applyPurchase(!result.isFailure() && inventory.hasPurchase(SKU_PRO));
                    }
                });
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Shown when the user asked for it, or when the stored version differs from the current
        // version code; on a first run the stored default 0 differs from any nonzero code.
        if (isUpdateHistoryShown() || prefs.getInt("update_history_version", 0) != getVersionCode()) {
            // Posted so that it opens once the flash bar, which sizes it, is laid out.
            progressiveBar.post(new Runnable() {
                @Override
                public void run() {
                    // The version is stored before showing, so the next create does not show it
                    // again unless the shown flag is set.
                    saveUpdateHistoryVersion();
                    showUpdateHistory();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so changes made in SettingsActivity take effect on return.
        loadFlashSettings();
    }

    @Override
    protected void onDestroy() {
        // The metronome is stopped first, which cancels the timer and releases the track before
        // the activity goes away.
        stopMetronome();
        getContentResolver().unregisterContentObserver(mSettingsObserver);
        billingHelper.dispose();
        super.onDestroy();
    }

    private void setUpWheels() {
        tempoWheel = findViewById(R.id.wheel_tempo);
        // Item index 0 is MIN_BPM, which the changing listener below relies on.
        tempoWheel.setViewAdapter(new WheelNumericAdapter(MIN_BPM, MAX_BPM));
        tempoWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // For example, item 119 gives 120 bpm.
                bpm = MIN_BPM + newValue;
                tempoMarkingText.setText(TempoTable.getMarking(bpm));
            }
        });
        // The beat goes on at the old tempo while the wheel turns; the next beat after the turn
        // restarts the timer at the new one.
        tempoWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                lastScrollTime = System.currentTimeMillis();
                // Requests a resync only while playing; when stopped, the next start uses bpm
                // directly.
                resyncRequested = isPlaying;
            }
        });
        // The starting tempo of 60 bpm is item 59.
        tempoWheel.setCurrentItem(bpm - MIN_BPM);

        // One row for each possible meter, labelled "1" to the maximum beat count.
        String[] meters = new String[VolMixerDialog.MixerValue.MAX_BEAT_NUM_VALUE.getValue()];
        for (int i = 0; i < meters.length; i++) {
            meters[i] = String.valueOf(i + 1);
        }
        meterWheel = findViewById(R.id.wheel_meter);
        meterWheel.setViewAdapter(new WheelArrayAdapter<>(meters));
        meterWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Row i means i + 1 beats. The bar is rebuilt for the new cell count, and the
                // mixer text is redone because it checks only the current meter's beats.
                beatsPerBar = newValue + 1;
                buildFlashBar();
                updateVolMixerModeText();
            }
        });
        meterWheel.setCurrentItem(beatsPerBar - 1);
    }

    // ------------------------------------------------------------------------------------
    // Beat value

    /**
     * Beat value v plays v + 1 clicks per beat. Values below FIRST_SUB_DIVISION_INDEX are shown as
     * images and give -1 here; the others are shown as this number.
     */
    public int subDivisionNumber(int beatValue) {
        // For example, 11 gives -1, 12 gives 13 and 43 gives 44.
        return (beatValue < FIRST_SUB_DIVISION_INDEX) ? -1 : beatValue + 1;
    }

    public Drawable getBeatDrawable(int beatValue) {
        // Valid only for image values 0 to 11; a larger value falls outside beatDrawables.
        return ContextCompat.getDrawable(this, beatDrawables[beatValue]);
    }

    private boolean isProBeat(int beatValue) {
        for (int proBeat : mBeatIndexOfProBeat) {
            if (proBeat == beatValue) {
                return true;
            }
        }
        return false;
    }

    void updateBeatValueButton() {
        int number = subDivisionNumber(subDivision);
        // An image value shows only its drawable, and a numbered value only its number.
        beatValueButton.setText((number == -1) ? "" : String.valueOf(number));
        beatValueButton.setCompoundDrawablesWithIntrinsicBounds(null,
                (number == -1) ? getBeatDrawable(subDivision) : null, null, null);
    }

    /**
     * The pro list has one row per beat value. The free list has one row per image value, marked
     * when it is pro only, and one row that stands for all the numbered values.
     */
    public void onBeatValueClick(View view) {
        boolean pro = isProVersion();
        BeatPopupAdapter adapter = new BeatPopupAdapter(pro ? BeatPopupAdapter.BeatPopupType.BEAT_POPUP_TYPE_PRO_VER
                : BeatPopupAdapter.BeatPopupType.BEAT_POPUP_TYPE_FREE_VER);
        // The image values come first, so their list positions equal their beat values.
        for (int value = 0; value < FIRST_SUB_DIVISION_INDEX; value++) {
            if (pro) {
                adapter.addProImage(getBeatDrawable(value));
            } else {
                adapter.addFreeImagePair(getBeatDrawable(value),
                        isProBeat(value) ? ContextCompat.getDrawable(this, R.drawable.beat_pro_only) : null);
            }
        }
        if (pro) {
            // Pro adds 32 text rows for 13 to 44, at positions 12 to 43, again equal to their beat
            // values.
            for (int value = FIRST_SUB_DIVISION_INDEX; value < MAX_COUNT_BEAT_PRO; value++) {
                adapter.addTextItem(String.valueOf(subDivisionNumber(value)));
            }
        } else {
            // Free adds a single text row at position 12 that shows the locked range, 13 to 44.
            adapter.addTextItem(getString(R.string.beat_popup_pro_numbers,
                    subDivisionNumber(FIRST_SUB_DIVISION_INDEX), subDivisionNumber(MAX_COUNT_BEAT_PRO - 1)));
        }
        new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // The list position is taken as the beat value; in the free list, position 12 is
                // the range row, which selectBeatValue refuses.
                selectBeatValue(position);
            }
        }).show();
    }

    void selectBeatValue(int position) {
        // In free mode, positions from 12 up and the pro images 5 to 11 show the lock notice and
        // leave subDivision unchanged; for example, picking 7 is refused.
        if (!isProVersion() && (position >= FIRST_SUB_DIVISION_INDEX || isProBeat(position))) {
            new ErrorNotifier().showLocked(this);
            return;
        }
        subDivision = position;
        updateBeatValueButton();
    }

    // ------------------------------------------------------------------------------------
    // Play / stop

    public void onPlayClick(View view) {
        if (isPlaying) {
            stopMetronome();
        } else {
            startMetronome();
        }
    }

    void startMetronome() {
        // Any volume above the safe level is lowered before sound starts.
        applySafeVolume();
        // Each start records the current setting in the auto presets.
        addAutoPreset();
        // Uses the smallest buffer allowed for mono 16-bit at SAMPLE_RATE; in stream mode, each
        // beat's writes fill it as the track plays.
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
        // Every start begins the bar at beat 0.
        currentBeat = 0;
        isPlaying = true;
        playState = PlayState.PLAYING;
        playButton.setText(R.string.main_stop);
        // The timer starts last, after isPlaying is true and audioTrack is set, which
        // startBeatTimer and playBeat read.
        startBeatTimer();
    }

    /**
     * A cancelled Timer cannot schedule again, so every start and resync makes a new one. The
     * beats keep the tempo the timer was started with.
     */
    synchronized void startBeatTimer() {
        // The old timer is cancelled before the isPlaying check, so a call while stopped still
        // leaves no timer running.
        if (beatTimer != null) {
            beatTimer.cancel();
        }
        if (!isPlaying) {
            return;
        }
        // The task keeps this track and tempo, so a tempo change needs a new timer.
        final AudioTrack track = audioTrack;
        final int timerBpm = bpm;
        beatTimer = new Timer();
        beatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                playBeat(track, timerBpm);
            }
        }, 0, 60000 / timerBpm);
    }

    synchronized void stopMetronome() {
        if (!isPlaying) {
            return;
        }
        isPlaying = false;
        playState = PlayState.STOPPED;
        // The timer is cancelled before the track is stopped and released.
        beatTimer.cancel();
        beatTimer = null;
        audioTrack.stop();
        audioTrack.release();
        audioTrack = null;
        // Flashes still queued are dropped so none lights a cell after the bar is cleared; -1
        // paints every cell in the bar colour.
        handler.removeMessages(MSG_FLASH_BEAT);
        updateFlashBar(-1);
        playButton.setText(R.string.main_play);
    }

    BeatSound beatSound(int beat) {
        // Only even meters of 4 or more get a strong beat, at the middle: 4 beats gives beat 2 and
        // 6 gives beat 3; 2 beats and odd meters have none.
        if (beat == 0) {
            return BeatSound.ACCENT_SOUND;
        }
        if (beatsPerBar % 2 == 0 && beatsPerBar >= 4 && beat == beatsPerBar / 2) {
            return BeatSound.STRONG_SOUND;
        }
        return BeatSound.MIDDLE_SOUND;
    }

    /**
     * Writes one beat: each click is its sound, cut to the click's length, then silence to the
     * click's end. The first click is the beat's own sound, the others the sub-beat sound.
     */
    void playBeat(AudioTrack track, int timerBpm) {
        // This tick writes nothing. The new timer's first run comes with no delay and plays the
        // beat at the current bpm. Cancelling a Timer from its own task lets this run finish.
        if (resyncRequested) {
            resyncRequested = false;
            startBeatTimer();
            return;
        }
        // Wraps at the end of the bar, and also when the meter has been made smaller than the
        // current beat.
        if (currentBeat >= beatsPerBar) {
            currentBeat = 0;
        }
        int clicks = subDivision + 1;
        // Bytes per click are samples per click times 2 for 16-bit. At 60 bpm with 1 click: 44100
        // * 60 / 60 / 1 * 2 = 88200 bytes, one second. At 120 bpm with 4 clicks: 22050 / 4 = 5512,
        // times 2 = 11024.
        int clickLength = SAMPLE_RATE * 60 / timerBpm / clicks * 2;
        byte[] zeroBuffer = player.getZeroBuffer();
        // A negative index means no buffer was got, and each click is then written as silence
        // only.
        int bufferIndex = player.acquireBuffer(BeatSoundStreamBufferManager.BufferState.READING);
        for (int click = 0; click < clicks; click++) {
            BeatSound sound = (click == 0) ? beatSound(currentBeat) : BeatSound.SUB_BEAT_SOUND;
            int soundLength = 0;
            if (bufferIndex >= 0) {
                // A sample longer than the click is cut, so a click never runs past its length and
                // the beat's timing holds.
                soundLength = Math.min(player.getSoundLength(sound), clickLength);
                track.write(player.getSoundData(bufferIndex, currentBeat, sound), 0, soundLength);
            }
            // Silence fills the rest of the click in chunks no longer than the zero buffer; for
            // example, 11024 bytes after a 3000-byte sound need 8024 zero bytes.
            for (int written = soundLength; written < clickLength; written += zeroBuffer.length) {
                track.write(zeroBuffer, 0, Math.min(clickLength - written, zeroBuffer.length));
            }
        }
        player.releaseBuffer(bufferIndex);
        // The beat index is sent before currentBeat is advanced, so the flash matches the beat
        // just written.
        handler.obtainMessage(MSG_FLASH_BEAT, currentBeat, 0).sendToTarget();
        currentBeat++;
    }

    /**
     * With the safe volume switch on, the music stream is kept at half its maximum or lower.
     */
    void applySafeVolume() {
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_settings_switch_safe_volume", false)) {
            return;
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // For example, a maximum of 15 gives 7.
        int safeVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > safeVolume) {
            // Flag 0 changes the volume without showing the system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, safeVolume, 0);
        }
    }

    // ------------------------------------------------------------------------------------
    // Flash bar

    /**
     * Reads the shape and colours chosen in Settings; an unset value is the entry Settings shows
     * first, at index 1.
     */
    void loadFlashSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Resources res = getResources();
        String[] shapes = res.getStringArray(R.array.setting_beat_bar_shape_entries);
        // Only the first entry gives STYLE1 (square); any other stored value gives STYLE2 (round).
        mFlashStyle = shapes[0].equals(prefs.getString("pref_key_setting_beat_bar_shape", shapes[1]))
                ? FlashStyle.STYLE1 : FlashStyle.STYLE2;
        // The stored value goes through Color.parseColor, which throws IllegalArgumentException on
        // a string it cannot parse.
        barColor = Color.parseColor(prefs.getString("pref_key_setting_beat_bar_color",
                res.getStringArray(R.array.setting_beat_bar_color_entries)[1]));
        focusedColor = Color.parseColor(prefs.getString("pref_key_setting_beat_bar_focused_color",
                res.getStringArray(R.array.setting_beat_bar_focused_color_entries)[1]));
        buildFlashBar();
    }

    void buildFlashBar() {
        // Old cells are removed so the cell count matches beatsPerBar.
        progressiveBar.removeAllViews();
        int margin = (int) (2 * density);
        for (int beat = 0; beat < beatsPerBar; beat++) {
            ImageView cell = new ImageView(this);
            cell.setImageResource((mFlashStyle == FlashStyle.STYLE1) ? R.drawable.setting_beat_bar_shape_square
                    : R.drawable.setting_beat_bar_shape_round);
            cell.setScaleType((mFlashStyle == FlashStyle.STYLE1) ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
            // Width 0 with weight 1 gives each cell an equal share of the bar's width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(margin, 0, margin, 0);
            progressiveBar.addView(cell, params);
        }
        // New cells start in the bar colour, with none focused.
        updateFlashBar(-1);
    }

    void updateFlashBar(int focusedBeat) {
        // SRC_IN tints each cell's shape with the colour and keeps the shape's alpha; only the
        // cell at focusedBeat gets focusedColor, so -1 matches none.
        for (int beat = 0; beat < progressiveBar.getChildCount(); beat++) {
            ((ImageView) progressiveBar.getChildAt(beat)).setColorFilter(new PorterDuffColorFilter(
                    (beat == focusedBeat) ? focusedColor : barColor, PorterDuff.Mode.SRC_IN));
        }
    }

    public int getFlashBarWidth() {
        return progressiveBar.getWidth();
    }

    public int getScreenHeightPx() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    // ------------------------------------------------------------------------------------
    // Volume mixer and presets

    public void onVolMixerClick(View view) {
        VolMixerDialog dialog = new VolMixerDialog();
        // The mixer is sized to the current meter.
        dialog.initialize(this, beatsPerBar);
        dialog.setMainActivity(this);
        dialog.show(getFragmentManager(), "VolMixerDialog");
    }

    public void onPresetClick(View view) {
        PresetDialogFragment dialog = new PresetDialogFragment();
        dialog.setContext(this);
        dialog.show(getFragmentManager(), "PresetDialogFragment");
    }

    public boolean isProVersion() {
        return ((MainApplication) getApplication()).isProUnlocked();
    }

    /**
     * Stores one main and one sub volume per beat; their count is the number of beats stored.
     */
    public void saveVolMixer(int[] mainVolumes, int[] subVolumes) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The count is the main array's length, so subVolumes must be at least that long.
        editor.putInt("vol_mixer_count", mainVolumes.length);
        for (int beat = 0; beat < mainVolumes.length; beat++) {
            editor.putInt("vol_mixer_main_" + beat, mainVolumes[beat]);
            editor.putInt("vol_mixer_sub_" + beat, subVolumes[beat]);
        }
        editor.apply();
    }

    /**
     * Sets mode[0] to the number of beats stored and fills the arrays, as far as they reach, with
     * the stored volumes; beats past the stored ones read the default volume.
     */
    public void loadVolMixer(int[] mode, int[] mainVolumes, int[] subVolumes) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int defaultVolume = VolMixerDialog.MixerValue.DEFAULT_MIXER_VALUE.getValue();
        // With no count stored, mode[0] is 0 and every beat reads the default.
        mode[0] = prefs.getInt("vol_mixer_count", 0);
        for (int beat = 0; beat < mainVolumes.length; beat++) {
            // For example, with 3 beats stored and arrays of length 5, beats 3 and 4 read the
            // default.
            boolean stored = beat < mode[0];
            mainVolumes[beat] = stored ? prefs.getInt("vol_mixer_main_" + beat, defaultVolume) : defaultVolume;
            subVolumes[beat] = stored ? prefs.getInt("vol_mixer_sub_" + beat, defaultVolume) : defaultVolume;
        }
    }

    public void onVolMixerChanged(int beatIndex, VolMixerDialog.BeatType type, int value) {
        // Refills one beat's main or sub buffer at the new volume.
        player.fillBuffer(beatIndex, type == VolMixerDialog.BeatType.MAIN_BEAT,
                type == VolMixerDialog.BeatType.SUB_BEAT, value);
    }

    /**
     * The mixer is on when any main or sub volume of the current meter is not the default.
     */
    public void updateVolMixerModeText() {
        // A one-element array carries the stored count out of loadVolMixer.
        int[] mode = new int[1];
        int[] mainVolumes = new int[beatsPerBar];
        int[] subVolumes = new int[beatsPerBar];
        loadVolMixer(mode, mainVolumes, subVolumes);
        int defaultVolume = VolMixerDialog.MixerValue.DEFAULT_MIXER_VALUE.getValue();
        boolean mixerOn = false;
        for (int beat = 0; beat < beatsPerBar; beat++) {
            mixerOn |= (mainVolumes[beat] != defaultVolume) || (subVolumes[beat] != defaultVolume);
        }
        volMixerModeText.setText(mixerOn ? R.string.main_vol_mixer_on : R.string.main_vol_mixer_off);
    }

    public void restoreState(int newBpm, int meter, int beatValue, int[] mainVolumes, int[] subVolumes) {
        // Wheel items are bpm - MIN_BPM and meter - 1.
        tempoWheel.setCurrentItem(newBpm - MIN_BPM);
        meterWheel.setCurrentItem(meter - 1);
        subDivision = beatValue;
        updateBeatValueButton();
        // Only the first meter volumes are saved, so the stored count equals the restored meter.
        saveVolMixer(Arrays.copyOf(mainVolumes, meter), Arrays.copyOf(subVolumes, meter));
        for (int beat = 0; beat < meter; beat++) {
            // Both the main and the sub buffer of each beat are refilled at the preset's volumes.
            player.fillBuffer(beat, true, false, mainVolumes[beat]);
            player.fillBuffer(beat, false, true, subVolumes[beat]);
        }
        updateVolMixerModeText();
        // While playing, the next beat restarts the timer at the restored tempo.
        resyncRequested = isPlaying;
    }

    /**
     * Keeps the setting being played in the auto presets, built as the preset dialog builds a
     * preset.
     */
    void addAutoPreset() {
        PresetManager autoPresetManager = new PresetManager();
        autoPresetManager.init(this);
        autoPresetManager.setPresetType(PresetManager.PresetType.PRESET_TYPE_AUTO);
        autoPresetManager.load();
        int[] mode = new int[1];
        // Sized to the largest meter, so the preset holds a volume for every beat, with defaults
        // past the stored count.
        int[] mainVolumes = new int[VolMixerDialog.MixerValue.MAX_BEAT_NUM_VALUE.getValue()];
        int[] subVolumes = new int[VolMixerDialog.MixerValue.MAX_BEAT_NUM_VALUE.getValue()];
        loadVolMixer(mode, mainVolumes, subVolumes);
        Preset preset = new Preset();
        preset.set(bpm, beatsPerBar, subDivision, mainVolumes, subVolumes);
        autoPresetManager.addPreset(preset);
    }

    // ------------------------------------------------------------------------------------
    // Navigation, update history and the pro version

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.nav_update_history) {
            showUpdateHistory();
        } else if (id == R.id.nav_more_features) {
            startActivity(new Intent(this, MoreFeaturesActivity.class));
        } else if (id == R.id.nav_help_feedback) {
            startActivity(new Intent(this, HelpFeedbackAcivity.class));
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
        return true;
    }

    void showUpdateHistory() {
        UpdateHistoryDialog dialog = new UpdateHistoryDialog();
        dialog.setContext(this);
        dialog.show(getFragmentManager(), "UpdateHistoryDialog");
    }

    public boolean isUpdateHistoryShown() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("update_history_shown", false);
    }

    public void setUpdateHistoryShown(boolean shown) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("update_history_shown", shown).apply();
    }

    public void saveUpdateHistoryVersion() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("update_history_version", getVersionCode()).apply();
    }

    int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives version code 0.
            return 0;
        }
    }

    public void onProUpgradeClick() {
        billingHelper.launchPurchaseFlow(this, SKU_PRO, new BillingHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                // Counted as bought only when the result succeeds and the SKU matches; a toast
                // shows in both cases.
                boolean purchased = !result.isFailure() && SKU_PRO.equals(purchase.getSku());
                new Toaster().show(MainActivity.this,
                        getString(purchased ? R.string.pro_purchase_done : R.string.pro_purchase_not_completed));
                if (purchased) {
                    applyPurchase(true);
                }
            }
        });
    }

    /**
     * A pro purchase unlocks the pro version; the ad shows in the free version only.
     */
    void applyPurchase(boolean proPurchased) {
        MainApplication app = (MainApplication) getApplication();
        if (proPurchased) {
            // This only ever turns the unlock on; a false argument leaves an existing unlock in
            // place.
            app.setProUnlocked(true);
        }
        // The mode follows the application's flag, not the argument.
        appMode = app.isProUnlocked() ? AppMode.APP_MODE_PRO : AppMode.APP_MODE_FREE;
        if (appMode == AppMode.APP_MODE_PRO) {
            mAdView.setVisibility(View.GONE);
        } else {
            // Free mode requests an ad each time this runs.
            mAdView.loadAd(new AdRequest.Builder().build());
        }
    }
}
