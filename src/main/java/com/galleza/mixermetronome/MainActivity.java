package com.galleza.mixermetronome;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import java.util.Timer;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Static, so one value is shared by every instance of this activity and outlives the activity
     * being recreated within the same process.
     */
    static int screenHeightDp;
    static int screenWidthDp;

    AudioTrack audioTrack;
    AudioVolumeObserver mSettingsObserver;

    private String logTag;
    PrefStore prefStore;

    /**
     * Both flags are constant false, so any branch guarded by them is left out at compile time.
     * Changing either needs a rebuild.
     */
    final boolean debugMode = false;
    final boolean testMode = false;

    final private int MAX_COUNT_BEAT_PRO = 44;
    final private int FIRST_SUB_DIVISION_INDEX = 12;
    /**
     * This sets the length of mBeatIndexOfProBeat. The array is allocated once, so changing this
     * changes how many entries it holds.
     */
    final private int PRO_BEAT_COUNT = 7;

    private BroadcastReceiver screenReceiver = null;

    public boolean screenOn = true;

    int[] mBeatIndexOfProBeat = new int[PRO_BEAT_COUNT];

    AdView mAdView = null;

    //for BPM
    final private int MIN_BPM = 1;
    final private int MAX_BPM = 600;

    private AppMode appMode = AppMode.APP_MODE_NOT_ASSIGNED;
    PlayState playState = PlayState.STOPPED;
    /**
     * This is a boxed Boolean, so reading it as a boolean throws if it is ever null.
     */
    Boolean isPlaying = false;
    /**
     * A cancelled java.util.Timer cannot schedule tasks again, so a fresh Timer is needed for
     * every restart.
     */
    Timer beatTimer = null;
    Timer flashTimer = null;
    boolean resyncRequested = false;
    FlashStyle mFlashStyle = FlashStyle.STYLE1;
    /**
     * Stays 0.0f until assigned, so any size scaled by it before then comes out as zero.
     */
    float density = 0.0f;
    float densityDpi = 0.0f;
    int beatsPerBar = 4;
    int currentBeat = 0;
    int subDivision = 0;
    /**
     * The starting value of 60 lies inside the MIN_BPM to MAX_BPM range of 1 to 600.
     */
    public int bpm = 60;
    LinearLayout progressiveBar = null;
    long lastScrollTime = 0L;
    AudioTrackHolderPlaceholderGuard guardUnused;
}
