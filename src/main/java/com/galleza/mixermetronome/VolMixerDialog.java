/*
 * Builds a full-screen dialog with a main and a sub slider for each beat. Each slider runs from 0
 * to 10 and has its own up and down buttons, and the dialog adds global step, default, restore and
 * OK buttons. Callers must call initialize and setMainActivity before the dialog is shown, because
 * onCreateDialog reads context and beatCount, and context is cast to MainActivity.
 * createBeatColumn registers each control in index-parallel lists, so beat i is index i in every
 * list. Slider changes go through onProgressChanged or onStopTrackingTouch into updateVolume,
 * which notifies MainActivity and saves every value. Values loaded when the dialog opens are kept
 * so the restore button can put them back.
 */
package com.galleza.mixermetronome;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * DialogFragment to set the volume of each beat and accent.
 */
public class VolMixerDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        SeekBar.OnSeekBarChangeListener, PresetAdapter.OnItemButtonListener, PresetAdapter.OnItemClickListener {
    /**
     * DEFAULT_MIXER_VALUE (5) is the starting and reset slider position; MAX_BEAT_NUM_VALUE (16)
     * equals maxBeats below.
     */
    public enum MixerValue {
        DEFAULT_MIXER_VALUE(5),
        MAX_BEAT_NUM_VALUE(16);

        private int value;

        MixerValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    /**
     * Passed to onVolMixerChanged to say which slider of a beat changed, the main one or the sub
     * one.
     */
    public enum BeatType {
        MAIN_BEAT
        , SUB_BEAT
    };
    /**
     * Stays null until setMainActivity reads it from a string resource.
     */
    String tag = null;
    /**
     * Sets the initial capacity of the control lists and the length of the arrays that
     * loadVolMixer fills in onCreateDialog.
     */
    final int maxBeats = 16;
    int originalSeekbarProgress = 0;
    PresetManager mixerPreferences = null;
    MainActivity mainActivity = null;
    /**
     * These two helpers are created in onCreateDialog, so the click and progress handlers that use
     * them only work once the dialog has been built.
     */
    ErrorNotifier errorNotifier = null;
    Toaster toaster = null;
    Context context = null;
    Dialog dialog = null;
    View rootView = null;
    String message = "";
    String label = "";
    PresetAdapter itemListener = null;
    ListView listView = null;
    /**
     * createBeatColumn appends one entry to either the four main lists or the four sub lists on
     * each call, so onClick and findBarIndex can map a control's position back to its beat index.
     */
    ArrayList<Button> mainUpButtons = new ArrayList<>(maxBeats);
    ArrayList<Button> mainDownButtons = new ArrayList<>( maxBeats );
    ArrayList<Button> subUpButtons = new ArrayList<>( maxBeats );
    ArrayList<Button> subDownButtons = new ArrayList<>( maxBeats );
    ArrayList<SeekBar> mainBars = new ArrayList<>( maxBeats );
    ArrayList<SeekBar> subBars = new ArrayList<>( maxBeats );
    ArrayList<TextView> mainValueTexts = new ArrayList<>(maxBeats);
    ArrayList<TextView> subValueTexts = new ArrayList<>(maxBeats);
    LinearLayout beatLayout = null;
    LinearLayout controlLayout = null;
    int beatCount = 0;
    /**
     * These arrays hold the first beatCount loaded values and are filled only when mainActivity
     * was set at creation time; restoreListener writes them back.
     */
    int[] savedMainValues;
    int[] savedSubValues;
    /**
     * Framework recreation needs an empty public constructor, so setup is done through initialize
     * and setMainActivity instead.
     */
    public VolMixerDialog() {

    }
    /**
     * Must be called before the dialog is created; context is also cast to MainActivity later, so
     * it has to be that activity.
     */
    public void initialize(Context context, int beatCount) {
        this.context = context;
        this.beatCount = beatCount;
    }
    /**
     * Also resolves the log tag; onProgressChanged calls mainActivity directly, so this must be
     * called before any slider moves.
     */
    public void setMainActivity(MainActivity activity) {
        this.mainActivity = activity;
        tag = this.mainActivity.getString(R.string.PopupVolMixer_TAG);
    }
    /**
     * Builds one vertical column (up button, slider, down button, value text) and adds its
     * controls to the main or sub lists. All sizes are given in dp and converted to pixels; for
     * example, 30 dp at a density of 2.0 becomes 60 px.
     */
    private LinearLayout createBeatColumn( boolean bIsForMain ) {
        LinearLayout beatColumn = new LinearLayout(context);
        beatColumn.setOrientation(LinearLayout.VERTICAL);

        int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
        int matchParent = LinearLayout.LayoutParams.MATCH_PARENT;

        LinearLayout upButtonLayout = new LinearLayout(context);
        // This params object is shared by the up-button row and the down-button row further down.
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(matchParent, wrapContent);
        upButtonLayout.setLayoutParams(layoutParam);
        upButtonLayout.setGravity(Gravity.CENTER);
        int topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        upButtonLayout.setPadding(0, topPadding, 0, 0);
        Button beatUpButton = new Button(context);
        beatUpButton.setBackgroundResource(R.drawable.popup_volmixer_triangle_top);
        int buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        int buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        ViewGroup.LayoutParams buttonLayoutParams = new ViewGroup.LayoutParams(buttonWidth, buttonHeight);
        beatUpButton.setLayoutParams(buttonLayoutParams);
        beatUpButton.setOnClickListener( this );
        upButtonLayout.addView(beatUpButton);

        LinearLayout sliderLayout = new LinearLayout(context);
        int sliderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        int sliderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        int sliderTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        int sliderBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams sliderLayoutParams = new LinearLayout.LayoutParams(sliderWidth, sliderHeight);
        sliderLayoutParams.setMargins(0, sliderTopMargin, 0, sliderBottomMargin);
        sliderLayout.setLayoutParams(sliderLayoutParams);
        sliderLayout.setGravity(Gravity.CENTER);

        // The bar is laid out 200 dp wide and 20 dp high, then rotated 270 degrees so it appears
        // vertical with its low end at the bottom; rotation is only visual, so layout still
        // measures it as 200 by 20.
        SeekBar beatBar = new SeekBar(context);
        int barWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        int barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        ViewGroup.LayoutParams seekbarLayoutParams = new ViewGroup.LayoutParams(barWidth, barHeight);
        beatBar.setLayoutParams(seekbarLayoutParams);
        beatBar.setRotation(270);
        // The thumb is a plain white rectangle; its intrinsic width and height are set so it draws
        // at 10 by 20 dp.
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        int shapeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        int shapeHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        shape.getPaint().setColor( getResources().getColor( R.color.white ) );
        shape.setIntrinsicHeight(shapeHeight);
        shape.setIntrinsicWidth(shapeWidth);
        beatBar.setThumb( shape );
        beatBar.setProgressDrawable( ContextCompat.getDrawable(context, R.drawable.popup_volmixer_progress) );
        // Range 0 to 10, starting at 5. The listener is attached after this setProgress, so the
        // initial value does not trigger onProgressChanged.
        beatBar.setMax(10);
        beatBar.setProgress(MixerValue.DEFAULT_MIXER_VALUE.getValue());
        beatBar.setOnSeekBarChangeListener( this );
        sliderLayout.addView(beatBar);

        LinearLayout downButtonLayout = new LinearLayout(context);
        downButtonLayout.setLayoutParams(layoutParam);
        downButtonLayout.setGravity(Gravity.CENTER);
        int bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        downButtonLayout.setPadding(0, 0, 0, bottomPadding);
        Button beatDownButton = new Button(context);
        beatDownButton.setBackgroundResource(R.drawable.popup_volmixer_triangle_bottom);
        beatDownButton.setLayoutParams(new ViewGroup.LayoutParams(buttonWidth, buttonHeight));
        beatDownButton.setOnClickListener( this );
        downButtonLayout.addView(beatDownButton);

        TextView beatText = new TextView(context);
        ViewGroup.LayoutParams txtLayoutParams = new ViewGroup.LayoutParams(sliderWidth, buttonHeight);
        beatText.setLayoutParams(txtLayoutParams);
        // The text starts at "5" to match the bar; updateVolume parses these texts with
        // Integer.valueOf, so they must always hold a plain integer.
        beatText.setText("5");
        beatText.setTextColor(getResources().getColor(R.color.white));
        beatText.setBackgroundColor(Color.TRANSPARENT);
        beatText.setGravity(Gravity.CENTER);
        if( bIsForMain ) {
            mainUpButtons.add(beatUpButton);
            mainDownButtons.add( beatDownButton );
            mainBars.add( beatBar );
            mainValueTexts.add(beatText);
        } else {
            subUpButtons.add( beatUpButton);
            subDownButtons.add( beatDownButton );
            subBars.add( beatBar );
            subValueTexts.add(beatText);
        }
        beatColumn.addView(upButtonLayout);
        beatColumn.addView(sliderLayout);
        beatColumn.addView(downButtonLayout);
        beatColumn.addView(beatText);

        return beatColumn;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DebugLog.logDebug(tag, "item click");
    }

    @Override
    public void onItemClicked(int position) {
        DebugLog.logDebug(tag, "List Item Clicked " + position);
    }
    @Override
    public void onButtonClick(int position) {
        DebugLog.logDebug(tag, "List Item Button clicked " + position);
    }

    /**
     * Finds the clicked per-beat button by identity in the four lists. The type is 0 for main up,
     * 1 for main down, 2 for sub up and 3 for sub down, and the index is the beat. Progress is
     * then stepped by one and clamped to 0..max. For example, sub down on a bar at 0 leaves it
     * unchanged, while main up on a bar at 5 sets 6. That setProgress fires onProgressChanged with
     * fromUser false, which updates the text and saves.
     */
    @Override
    public void onClick(View v) {
        DebugLog.logDebug(tag, " onClick");
        int type = -1;
        boolean bIsFound = false;
        int foundIndex = -1;
        int i;
        SeekBar foundSb = null;
        for( i = 0; i < mainUpButtons.size(); i++ ) {
            if( v == mainUpButtons.get(i) ) {
                bIsFound = true;
                type = 0;
                foundIndex = i;
                break;
            }
        }
        if( !bIsFound ) {
            for( i = 0; i < mainDownButtons.size(); i++ ) {
                if( v == mainDownButtons.get(i) ) {
                    bIsFound = true;
                    type = 1;
                    foundIndex = i;
                    break;
                }
            }
        }
        if( !bIsFound ) {
            for( i = 0; i < subUpButtons.size(); i++ ) {
                if( v == subUpButtons.get(i) ) {
                    bIsFound = true;
                    type = 2;
                    foundIndex = i;
                    break;
                }
            }
        }
        if( !bIsFound ) {
            for( i = 0; i < subDownButtons.size(); i++ ) {
                if( v == subDownButtons.get(i) ) {
                    bIsFound = true;
                    type = 3;
                    foundIndex = i;
                    break;
                }
            }
        }
        // The index is checked against the bar list's size, although the lists are filled in step
        // with each other.
        if( bIsFound ) {
            DebugLog.logDebug(tag, " type = " + type + " index = " + foundIndex);
            if( ( ( type == 0 || type == 1 ) ) && foundIndex < mainBars.size() ) {
                foundSb = mainBars.get( foundIndex );
            } else if( ( ( type == 2 || type == 3 ) ) && foundIndex < subBars.size() ) {
                foundSb = subBars.get( foundIndex );
            }
        }
        if(bIsFound) {
            int max = foundSb.getMax();
            int cur = foundSb.getProgress();
            DebugLog.logDebug(tag, " max = " + max + " cur = " + cur);
            // Even types step up and odd types step down; the bounds checks keep progress within
            // 0..max.
            if (type == 0 || type == 2) {
                if (cur < max) {
                    cur = cur + 1;
                    foundSb.setProgress(cur);
                }
            } else if (type == 1 || type == 3) {
                if(cur > 0) {
                    cur = cur - 1;
                    foundSb.setProgress(cur);
                }
            }
        }

    }

    /**
     * Creates the helpers and the preset manager, then builds one framed block per beat, each
     * holding a main and a sub column above a 1-based beat number. It then wires the fixed buttons
     * and loads the saved volumes into the sliders.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DebugLog.logDebug(tag, "onCreateDialog");
        errorNotifier = new ErrorNotifier();
        toaster = new Toaster();

        mixerPreferences = new PresetManager();
        mixerPreferences.init(context);

        // build dialog
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.popup_volmixer);
        LinearLayout beatVolumeLayout = dialog.findViewById(R.id.popup_volmixer_beat_vol_control_layout);
        controlLayout = beatVolumeLayout;
        int i = 0;
        int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
        int matchParent = LinearLayout.LayoutParams.MATCH_PARENT;
        // i is advanced only by the ++i in the beat number format below, so the first block is
        // labelled "1" and the loop ends after beatCount blocks.
        while( i < beatCount ) {
            LinearLayout volControlLayout = new LinearLayout( context );
            volControlLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout mainBeatLayout = createBeatColumn( true );
            LinearLayout subBeatLayout = createBeatColumn( false );
            volControlLayout.addView( mainBeatLayout );
            volControlLayout.addView( subBeatLayout );

            LinearLayout beatLayout = new LinearLayout( context );
            ViewGroup.LayoutParams subParams = new ViewGroup.LayoutParams( wrapContent, wrapContent );
            beatLayout.setLayoutParams(subParams);
            beatLayout.setOrientation( LinearLayout.VERTICAL );
            beatLayout.setBackgroundResource( R.drawable.popup_volmixer_bg_beat_layout );

            LinearLayout beatNumberLayout = new LinearLayout(context);
            ViewGroup.LayoutParams beatNumberParams = new ViewGroup.LayoutParams( matchParent, wrapContent );
            beatNumberLayout.setLayoutParams(beatNumberParams);
            beatNumberLayout.setGravity(Gravity.CENTER);

            TextView beatNumberText = new TextView(context);
            int beatNumberFontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            beatNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, beatNumberFontSize);
            beatNumberText.setText(String.format("%d", ++i));
            beatNumberText.setTextColor(0xff808080);
            beatNumberLayout.addView(beatNumberText);

            beatLayout.addView( volControlLayout );
            beatLayout.addView( beatNumberLayout );
            beatVolumeLayout.addView( beatLayout );
            // After the loop, this field holds the last beat's block, and the posted runnables use
            // its width for every beat.
            this.beatLayout = beatLayout;

            // align the beat columns left when they are wider than the flash bar, otherwise center them
            beatLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Posted runnables run after onCreateDialog returns and the block has been
                    // laid out, so the dialog field assigned below is already set and getWidth()
                    // is non-zero.
                    LinearLayout beatVolumeLayout = VolMixerDialog.this.dialog.findViewById(R.id.popup_volmixer_beat_vol_control_layout);
                    // For example, 8 beats at 100 px each give 800; against a flash bar 720 px
                    // wide this takes the LEFT branch.
                    int totalWidth = VolMixerDialog.this.beatCount * VolMixerDialog.this.beatLayout.getWidth();
                    int flashBarWidth = ((MainActivity)VolMixerDialog.this.context).getFlashBarWidth();
                    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
                    if( totalWidth > flashBarWidth ) {
                        param.gravity = Gravity.LEFT;
                        beatVolumeLayout.setLayoutParams(param);
                    } else {
                        param.gravity = Gravity.CENTER;
                        beatVolumeLayout.setLayoutParams(param);
                    }
                }
            });
        }
        // Full window width and content height; the transparent background lets the layout's own
        // drawables show through.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        this.dialog = dialog;

        // These fixed buttons come from the inflated layout, not from createBeatColumn, so
        // onClick's list search never matches them.
        Button beatUpButton = dialog.findViewById( R.id.popup_volmixer_butt_global_main_beat_up );
        beatUpButton.setOnClickListener(onGlobalMainUpClickListener);
        Button beatDownButton = dialog.findViewById( R.id.popup_volmixer_butt_global_main_beat_down );
        beatDownButton.setOnClickListener(onGlobalMainDownClickListener);
        Button accentUpButton = dialog.findViewById( R.id.popup_volmixer_butt_global_sub_beat_up );
        accentUpButton.setOnClickListener( onGlobalSubUpClickListener );
        Button accentDownButton = dialog.findViewById( R.id.popup_volmixer_butt_global_sub_beat_down );
        accentDownButton.setOnClickListener( onGlobalSubDownClickListener );
        Button defaultButton = dialog.findViewById( R.id.popup_volmixer_butt_default );
        defaultButton.setOnClickListener(defaultListener);
        Button restoreButton = dialog.findViewById( R.id.popup_volmixer_butt_restore );
        restoreButton.setOnClickListener(restoreListener);
        Button okButton = dialog.findViewById( R.id.popup_volmixer_butt_ok );
        okButton.setOnClickListener(okListener);

        // One-element and maxBeats-long arrays act as out-parameters for loadVolMixer.
        int bgIndex[] = new int[1];
        int mainVolumes[] = new int[maxBeats];
        int subVolumes[] = new int[maxBeats];
        if(mainActivity != null) {
            mainActivity.loadVolMixer(bgIndex, mainVolumes, subVolumes);
            // The listeners are already attached, so each bar whose value changes here fires
            // onProgressChanged with fromUser false, which saves again through updateVolume.
            restoreSliders(beatCount, mainVolumes, subVolumes);
            DebugLog.logDebug(tag, "Load test");
            DebugLog.logDebug(tag, "main " + mainVolumes[0] + " " + mainVolumes[1] + " " + mainVolumes[2] + " " + mainVolumes[3] + " " + mainVolumes[4]
                    + " " + mainVolumes[5] + " " + mainVolumes[6] + " " + mainVolumes[7] + " " + mainVolumes[8] + " " + mainVolumes[9]
                    + " " + mainVolumes[10] + " " + mainVolumes[11] + " " + mainVolumes[12] + " " + mainVolumes[13] + " " + mainVolumes[14]
                    + " " + mainVolumes[15]);
            DebugLog.logDebug(tag, "sub " + subVolumes[0] + " " + subVolumes[1] + " " + subVolumes[2] + " " + subVolumes[3] + " " + subVolumes[4] + " " + subVolumes[5] + " " + subVolumes[6] + " " + subVolumes[7] + " " + subVolumes[8] + " " + subVolumes[9]
                    + " " + subVolumes[10] + " " + subVolumes[11] + " " + subVolumes[12] + " " + subVolumes[13] + " " + subVolumes[14]
                    + " " + subVolumes[15] + " ");
            // Only the first beatCount loaded values are kept; restoreListener uses them to undo
            // changes made in this session.
            savedMainValues = new int[beatCount];
            savedSubValues = new int[beatCount];
            for(i = 0; i < beatCount; i++) {
                savedMainValues[i] = mainVolumes[i];
                savedSubValues[i] = subVolumes[i];
            }
        }
        return dialog;
    }
    /**
     * Lets the activity refresh its mixer mode text once the dialog view is gone, including after
     * OK or a dismiss on pause.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mainActivity != null) {
            mainActivity.updateVolMixerModeText();
        }
    }
    /**
     * Closes the dialog whenever the host pauses; allowing state loss means the dismiss commits
     * even after the state has been saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissAllowingStateLoss();
    }
    /**
     * In a non-pro session, this shows an error and snaps the bar back to 5; that setProgress
     * re-enters this method when the bar was elsewhere. Otherwise it updates the value text for
     * the bar. Changes not made by the user, such as step buttons, globals, default or restore,
     * are saved at once. A user drag only updates the text here and is saved once by
     * onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        DebugLog.logDebug(tag, "onProgressChanged progress = " + progress + ", bFromUser = " + fromUser);
        if (!mainActivity.isProVersion()) {
            errorNotifier.showError(context);
            seekbar.setProgress(MixerValue.DEFAULT_MIXER_VALUE.getValue());
            return;
        }
        // One-element arrays let findBarIndex return both the row (main or sub) and the index.
        boolean[] bIsForMain = new boolean[1];
        bIsForMain[0] = false;
        int[] foundIndex = new int[1];
        findBarIndex(seekbar, bIsForMain, foundIndex);
        TextView targetText = null;
        boolean bIsSubBar = false;
        boolean bIsMainBar = false;
        if (foundIndex[0] > -1) {
            if (!bIsForMain[0]) {
                bIsSubBar = true;
            } else {
                bIsMainBar = true;
            }
        }
        if (fromUser) {
            originalSeekbarProgress = seekbar.getProgress();
        }
        if (bIsMainBar) {
            targetText = mainValueTexts.get(foundIndex[0]);
        } else if (bIsSubBar) {
            targetText = subValueTexts.get(foundIndex[0]);
        }
        if (targetText == null) {
            return;
        }
        // The text must be updated before updateVolume, because updateVolume rebuilds the saved
        // arrays from these texts rather than from the bars.
        targetText.setText(String.format("%d", progress));

        if (!fromUser) {
            BeatType volType = BeatType.MAIN_BEAT;
            if (bIsMainBar) {
                volType = BeatType.MAIN_BEAT;
            } else if (bIsSubBar) {
                volType = BeatType.SUB_BEAT;
            }
            updateVolume(foundIndex[0], volType, progress);
        } else {
            originalSeekbarProgress = progress;
        }
    }

    /**
     * Records the progress at the start of a drag; onProgressChanged overwrites it while the drag
     * continues.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
        DebugLog.logDebug(tag, "onStartTrackingTouch");
        originalSeekbarProgress = seekbar.getProgress();
        DebugLog.logDebug(tag, "originalSeekbarProgress = " + originalSeekbarProgress);
    }

    /**
     * Commits the final dragged value once per drag. Bars not found in either list (index -1) are
     * ignored.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        DebugLog.logDebug(tag, "onStopTrackingTouch");
        boolean[] bIsForMain = new boolean[1];
        bIsForMain[0] = false;
        int[] foundIndex = new int[1];
        findBarIndex( seekbar, bIsForMain, foundIndex );
        if( foundIndex[0] > -1 ) {
            BeatType volType = BeatType.MAIN_BEAT;
            if (bIsForMain[0]) {
                volType = BeatType.MAIN_BEAT;
            } else {
                volType = BeatType.SUB_BEAT;
            }
            updateVolume(foundIndex[0], volType, seekbar.getProgress());
        }
    }

    /**
     * Notifies the activity of the single change, then reads every beat's main and sub value text
     * back into arrays of length beatCount and saves the whole mix. For example, main texts
     * "5","7","5","5" become {5,7,5,5}. Nothing happens if mainActivity is null.
     */
    private void updateVolume(int beatIndex, BeatType type, int newValue) {
        int[] mainVolumes;
        int[] subVolumes;
        DebugLog.logDebug(tag, "onChangeSeekbar");
        if(mainActivity != null) {
            mainActivity.onVolMixerChanged(beatIndex, type, newValue);
            mainVolumes = new int[beatCount];
            subVolumes = new int[beatCount];
            TextView textView = null;
            String text = null;
            int i;
            for (i = 0; i < beatCount; i++) {
                textView = mainValueTexts.get(i);
                text = textView.getText().toString();
                mainVolumes[i] = Integer.valueOf(text);
                textView = subValueTexts.get(i);
                text = textView.getText().toString();
                subVolumes[i] = Integer.valueOf(text);
            }
            DebugLog.logDebug(tag, "savePreferenceCurrentVolMixer");
            mainActivity.saveVolMixer(mainVolumes, subVolumes);
        }
    }

    /**
     * Searches the main bars first, then the sub bars. It reports true and the index for a main
     * bar, false and the index for a sub bar, and false and -1 when the bar is in neither list.
     */
    private void findBarIndex(SeekBar targetBar, boolean[] bIsMainBar, int[] foundIndex) {
        boolean bIsCalledFromMainBar = false;
        int index = -1;
        int i = 0;
        for(i = 0; i < mainBars.size(); i++) {
            if (targetBar == mainBars.get(i)) {
                bIsCalledFromMainBar = true;
                index = i;
                break;
            }
        }
        if (!bIsCalledFromMainBar) {
            for (i = 0; i < subBars.size(); i++) {
                if (targetBar == subBars.get(i)) {
                    index = i;
                    break;
                }
            }
        }
        bIsMainBar[0] = bIsCalledFromMainBar;
        foundIndex[0] = index;
    }

    /**
     * Sets the first beatCount bars from the given arrays, which must have at least beatCount
     * entries. Each bar whose value actually changes fires onProgressChanged and is therefore
     * saved.
     */
    private void restoreSliders(int beatCount, int[] mainValues, int[] subValues) {
        for(int i = 0; i < beatCount; i++) {
            mainBars.get(i).setProgress(mainValues[i]);
            subBars.get(i).setProgress(subValues[i]);
        }
    }

    /**
     * Raises every main bar by one up to its max; each bar that moves is saved on its own through
     * onProgressChanged.
     */
    View.OnClickListener onGlobalMainUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DebugLog.logDebug(tag, "onGlobalMainUpClickListener");
            int max, progress;
            for(int i = 0; i < mainBars.size(); i++) {
                SeekBar bar = mainBars.get(i);
                max = bar.getMax();
                progress = bar.getProgress();
                if(progress < max) {
                    progress = progress + 1;
                    bar.setProgress(progress);
                }
            }
        }
    };

    /**
     * Lowers every main bar by one, stopping at 0; bars already at 0 fire no change.
     */
    View.OnClickListener onGlobalMainDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DebugLog.logDebug(tag, "onGlobalMainDownClickListener");
            int max, progress;
            for(int i = 0; i < mainBars.size(); i++) {
                SeekBar bar = mainBars.get(i);
                max = bar.getMax();
                progress = bar.getProgress();
                if(progress > 0) {
                    progress = progress - 1;
                    bar.setProgress(progress);
                }
            }
        }
    };

    /**
     * Same as the main up step, applied to the sub bars.
     */
    View.OnClickListener onGlobalSubUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DebugLog.logDebug(tag, "onGlobalSubUpClickListener");
            int max, progress;
            for(int i = 0; i < subBars.size(); i++) {
                SeekBar bar = subBars.get(i);
                max = bar.getMax();
                progress = bar.getProgress();
                if(progress < max) {
                    progress = progress + 1;
                    bar.setProgress(progress);
                }
            }
        }
    };

    /**
     * Same as the main down step, applied to the sub bars.
     */
    View.OnClickListener onGlobalSubDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DebugLog.logDebug(tag, "onGlobalSubDownClickListener");
            int max, progress;
            for(int i = 0; i < subBars.size(); i++) {
                SeekBar bar = subBars.get(i);
                max = bar.getMax();
                progress = bar.getProgress();
                if(progress > 0) {
                    progress = progress - 1;
                    bar.setProgress(progress);
                }
            }
        }
    };

    /**
     * In a pro session, sets every main and sub slider to 5 and saves. The explicit saveVolMixer
     * also stores the defaults when every bar was already 5 and no change callback fired.
     * Otherwise it only shows the error.
     */
    View.OnClickListener defaultListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DebugLog.logDebug(tag, "def");
            MainActivity activity = (MainActivity)context;
            int mainVolumes[];
            int subVolumes[];
            int i;
            int value;
            if( activity.isProVersion() ) {
                mainVolumes = new int[beatCount];
                subVolumes = new int[beatCount];
                value = MixerValue.DEFAULT_MIXER_VALUE.getValue();
                for(i = 0; i < beatCount; i++) {
                    // The chained assignment gives both rows the same default value.
                    subVolumes[i] = mainVolumes[i] = value;
                }
                restoreSliders(beatCount, mainVolumes, subVolumes);
                mainActivity.saveVolMixer(mainVolumes, subVolumes);
                toaster.show(context, getString(R.string.volmixer_default));
            } else {
                errorNotifier.showError(context);
            }
        }
    };

    /**
     * In a pro session, puts back the values captured when the dialog opened and saves them;
     * otherwise it shows the error.
     */
    View.OnClickListener restoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DebugLog.logDebug(tag, "res");
            MainActivity activity = (MainActivity)context;
            if( activity.isProVersion() ) {
                restoreSliders(beatCount, savedMainValues, savedSubValues);
                activity.saveVolMixer(savedMainValues, savedSubValues);
                toaster.show(context, getString(R.string.volmixer_restore));
            } else {
                errorNotifier.showError(context);
            }
        }
    };

    /**
     * Dismissing leads to onDestroyView, which refreshes the activity's mixer mode text.
     */
    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };
}
