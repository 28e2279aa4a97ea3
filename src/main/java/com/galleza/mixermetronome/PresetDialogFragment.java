/*
 * Shows a full-width popup listing saved metronome presets from two PresetManager lists, a user
 * list and an automatic list, and lets the user add, reorder, delete and apply them. The selected
 * state of the two tab buttons is the only record of which list is shown, so each action reads
 * those buttons to pick its PresetManager, and refreshList then rebuilds the adapter rows.
 * setContext must be called before onCreateDialog, because the log tag, the managers and the casts
 * to MainActivity all come from that context. Adding, moving, deleting and applying presets first
 * check isProVersion and show a lock warning instead when it is false.
 */
package com.galleza.mixermetronome;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

public class PresetDialogFragment extends DialogFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, PresetAdapter.OnItemButtonListener,
        PresetAdapter.OnItemClickListener {
    
    /**
     * Set only in setContext.
     */
    String logTag;
    String titleText = "";
    String subtitleText = "";
    /**
     * The shown popup, assigned in onCreateDialog; the view lookups in this class all go through
     * it.
     */
    Dialog dialog = null;
    View rootView = null;
    /**
     * Row data for the list, cleared and refilled row by row in refreshList.
     */
    PresetAdapter adapter = null;
    ListView lvPresetList = null;
    Toaster toaster = null;
    ErrorNotifier lockWarner = null;
    
    /**
     * Expected to be the MainActivity; several methods cast it without a check.
     */
    Context context = null;
    
    /**
     * User presets; addPreset always writes here.
     */
    PresetManager myPresetManager = null;
    /**
     * Automatic presets; this class only reads, reorders and deletes them.
     */
    PresetManager autoPresetManager = null;

    /**
     * Sets each tab label to its text plus the list size, for example " (3)" when that list holds
     * three presets.
     */
    private void refreshButtonLabels() {
        Button btnMy = dialog.findViewById(R.id.popup_preset_butt_user);
        Button btnAuto = dialog.findViewById(R.id.popup_preset_butt_auto);
        btnMy.setText(getLocalizedString(R.string.PopupPreset_MY) + 
                String.format(" (%d)", myPresetManager.getPresetCount()) );
        btnAuto.setText(getLocalizedString(R.string.PopupPreset_AUTO) + 
                String.format(" (%d)", autoPresetManager.getPresetCount()) );
    }

    /**
     * Turns one preset into a row: bpm and meter as text, the beat value as a number when
     * subDivisionNumber gives one and otherwise as a drawable from getBeatDrawable, so only one of
     * the two is set. The icon is o_white if either array differs from the default mixer value
     * within its first meter beats, and x_white otherwise.
     */
    private void addPresetRow(int bpm, int meter, int beatValue,
            int volMixerArrayMain[], int volMixerArraySub[]) {
        Context ctx = getActivity().getApplicationContext();
        MainActivity mainActivity = (MainActivity) context;
        String stringBpm = String.valueOf(bpm);
        String stringMeter = String.valueOf(meter);
        String stringBeatValue = null;
        Drawable beatValueDrawable = null;
        int subDvNo = mainActivity.subDivisionNumber(beatValue);
        if (subDvNo != -1) {
            stringBeatValue = String.valueOf(subDvNo);
        } else {
            beatValueDrawable = mainActivity.getBeatDrawable(beatValue);
        }

        boolean isVolMixerMode = isUsingVolumeMixer(meter, volMixerArrayMain);
        Drawable drawImage = null;

        if (isVolMixerMode == false) {
            isVolMixerMode = isUsingVolumeMixer(meter, volMixerArraySub);
        }

        drawImage = ContextCompat.getDrawable(ctx,
                (isVolMixerMode ? R.drawable.o_white : R.drawable.x_white));
        
        adapter.addItem(stringBpm, stringMeter, beatValueDrawable,
                stringBeatValue, drawImage);
    }

    /**
     * Scans only the first meter entries, so meter 0 gives false and the array must hold at least
     * meter values; the first entry that differs from the default ends the scan, so with meter 3
     * and a non-default value at index 1 it stops there and returns true.
     */
    private boolean isUsingVolumeMixer(int meter, int[] mixerArray) {
        boolean isVolumeMixerMode = false;
        int mixerDefaultVolume = VolMixerDialog.MixerValue.DEFAULT_MIXER_VALUE.getValue();
        for (int count = 0; count < meter; count++) {
            if (mixerArray[count] != mixerDefaultVolume) {
                isVolumeMixerMode = true;
                break;
            }
        }
        DebugLog.logDebug(logTag, "isUsingVolMixerMode = " + isVolumeMixerMode);
        return isVolumeMixerMode;
    }

    /**
     * Labels both tabs as refreshButtonLabels does and picks the starting tab: the automatic list
     * only when the user list is empty and the automatic one is not, so counts 0 and 2 open on
     * automatic while 0 and 0 open on the user list. Must run after both managers have loaded.
     */
    private void initButtonStates() {
        Button btnMy = dialog.findViewById(R.id.popup_preset_butt_user);
        Button btnAuto = dialog.findViewById(R.id.popup_preset_butt_auto);
        btnMy.setText(getLocalizedString(R.string.PopupPreset_MY) + 
                String.format(" (%d)", myPresetManager.getPresetCount()) );
        btnAuto.setText(getLocalizedString(R.string.PopupPreset_AUTO) + 
                String.format(" (%d)", autoPresetManager.getPresetCount()) );
        if( (myPresetManager.getPresetCount() == 0) &&
                (autoPresetManager.getPresetCount() != 0) ){
            btnAuto.setSelected(true);
        }else {
            btnMy.setSelected(true);
        }
    }

    /**
     * Returns a single space when no context has been set.
     */
    private String getLocalizedString(int resId) {
        if (context != null) {
            return context.getString(resId);
        }else {
            return " ";
        }
    }

    /**
     * Rebuilds the rows from the list whose tab is selected. With no tab selected the rows are
     * cleared and only the labels refresh; with no context the method returns before clearing
     * anything. Each preset passes beatPattern as the first array and mixVolumes as the second.
     */
    private void refreshList() {
        
        PresetManager target = null;
        if(isUserPresetSelected()) {
            target = myPresetManager;
        }else if(isAutoPresetSelected()) {
            target = autoPresetManager;
        }
        
        if(context == null) {
            return;
        }
        
        adapter.clear();
        ListView lvPresetList = dialog.findViewById(R.id.popup_preset_list);
        lvPresetList.setAdapter(adapter);
        if(target != null) {
            for (int count = 0; count < target.getPresetCount(); count++) {
                Preset data = target.getPreset(count);
                addPresetRow(data.bpm, data.meter, data.beatValue,
                        data.beatPattern, data.mixVolumes);
                DebugLog.logDebug(logTag, "data.meter = " + data.meter);
                DebugLog.logDebug(logTag, "data.volMixerArrayMain");
                for (int idx = 0; idx < data.meter; idx++) {
                    DebugLog.logDebug(logTag, "[" + idx + "] = " + data.beatPattern[idx]);
                }
            }
        }
        refreshButtonLabels();
    }

    /**
     * Moves a row one place up in the shown list. On success the list is rebuilt and the view
     * scrolls to position - 1, the row's new place, so moving row 4 selects row 3. When
     * movePresetUp refuses, a toast says it cannot move.
     */
    private void moveItemUp(int position) {
        
        if(((MainActivity)context).isProVersion() == false) {
            lockWarner.showLocked(context);
            return;
        }
        PresetManager target = null;
        if(isUserPresetSelected()) {
            target = myPresetManager;
        }else if(isAutoPresetSelected()) {
            target = autoPresetManager;
        }
        
        if(target != null) {
            boolean result = target.movePresetUp(position);
            if(result) { 
                toaster.show(context, getString(R.string.preset_moveup));
                ListView lvPresetList = dialog
                        .findViewById(R.id.popup_preset_list);
                refreshList();
                if(position > 0){
                    lvPresetList.setSelection(position - 1);
                }
            }else {
                toaster.show(context, getString(R.string.preset_moveup_cannot));
            }
        }
    }

    /**
     * Removes the row from whichever list is shown, then rebuilds and confirms with a toast even
     * when neither tab is selected and nothing was removed.
     */
    private void deleteItem(int position) {

        if(((MainActivity)context).isProVersion() == false) {
            lockWarner.showLocked(context);
            return;
        }
        if(isUserPresetSelected()) {
            myPresetManager.removePreset(position);
        }else if(isAutoPresetSelected()) {
            autoPresetManager.removePreset(position);
        }
        refreshList();
        toaster.show(context, getString(R.string.preset_delete));
    }

    /**
     * Reads the tab's selected flag, which onClick and initButtonStates set.
     */
    private boolean isUserPresetSelected() {
        Button rbtnMy = dialog.findViewById(R.id.popup_preset_butt_user);
        return rbtnMy.isSelected();
    }

    private boolean isAutoPresetSelected() {
        Button rbtnAuto = dialog.findViewById(R.id.popup_preset_butt_auto);
        return rbtnAuto.isSelected();
    }

    /**
     * Saves the current tempo, meter, subdivision and mixer volumes as a new user preset, whatever
     * tab is shown. The mixer arrays are sized to the maximum beat count so loadVolMixer can fill
     * any meter.
     */
    private void addPreset() {
        if(((MainActivity)context).isProVersion() == false) {
            lockWarner.showLocked(context);
            return;
        }
        Preset data = new Preset();
        MainActivity mainActivity = (MainActivity) context;
        int arraySize = VolMixerDialog.MixerValue.MAX_BEAT_NUM_VALUE.getValue();
        int volMixerMode[] = new int[1];
        int mixerArrayMain[] = new int[arraySize];
        int mixerArraySub[] = new int[arraySize];
        mainActivity.loadVolMixer(volMixerMode, mixerArrayMain, mixerArraySub);

        int bpm = mainActivity.bpm;
        int meter = mainActivity.beatsPerBar;
        int divisions = mainActivity.subDivision;

        // Beats beyond the stored mixer settings get the default volume.
        if (volMixerMode[0] < meter) {
            // Example: with three stored beats and a meter of 5, entries 3 and 4 of both arrays
            // are set to the default.
            for (int count = volMixerMode[0]; count < meter; count++) {
                mixerArrayMain[count] = VolMixerDialog.MixerValue.DEFAULT_MIXER_VALUE.getValue();
                mixerArraySub[count] = VolMixerDialog.MixerValue.DEFAULT_MIXER_VALUE.getValue();
            }
        }
        
        data.set(bpm, meter, divisions, mixerArrayMain, mixerArraySub);
        
        myPresetManager.addPreset(data);
        refreshList();
        toaster.show(context, getString(R.string.preset_add));
    }

    /**
     * Applies the preset at this position of the shown list to the main activity through
     * restoreState, passing bpm, meter, beat value and both arrays.
     */
    private void selectPreset(int position) {
        if(((MainActivity)context).isProVersion() == false) {
            lockWarner.showLocked(context);
            return;
        }
        PresetManager target = null;
        if(isUserPresetSelected()) {
            target = myPresetManager;
        }else if(isAutoPresetSelected()) {
            target = autoPresetManager;
        }
        
        Preset data = target.getPreset(position);

        ((MainActivity) context).restoreState(data.bpm, data.meter,
                data.beatValue, data.beatPattern, data.mixVolumes);
        toaster.show(context, getString(R.string.preset_select));
    }

    /**
     * Only logs; the row buttons the dialog uses are the anonymous listeners given to
     * PresetAdapter in onCreateDialog.
     */
    @Override
    public void onButtonClick(int position) {
        DebugLog.logDebug(logTag, "List Item Button clicked " + position);
    };


    /**
     * Must be called before onCreateDialog, and context must not be null because the log tag is
     * read from it here.
     */
    public void setContext(Context context) {
        this.context = context;
        logTag = context.getString(R.string.PopupPreset_TAG);
    }
    
    /**
     * Only logs; row clicks that apply a preset arrive through the adapter's listener instead.
     */
    @Override
    public void onItemClicked(int position) {
        DebugLog.logDebug(logTag, "List Item Clicked " + position);
    }

    /**
     * Compares the clicked view by identity with the dialog's buttons. The two tab buttons swap
     * their selected flags and fall through to refreshList; add and close handle themselves and
     * return, and any other view returns without a refresh.
     */
    @Override
    public void onClick(View v) {

        DebugLog.logDebug(logTag, " onClick");
        if (v == dialog.findViewById(R.id.popup_preset_butt_user)) {
            Button btnMy = dialog.findViewById(R.id.popup_preset_butt_user);
            Button btnAuto = dialog.findViewById(R.id.popup_preset_butt_auto);
            btnMy.setSelected(true);
            btnAuto.setSelected(false);
        } else if (v == dialog.findViewById(R.id.popup_preset_butt_auto)) {
            DebugLog.logDebug(logTag, " auto button");
            Button btnMy = dialog.findViewById(R.id.popup_preset_butt_user);
            Button btnAuto = dialog.findViewById(R.id.popup_preset_butt_auto);
            btnMy.setSelected(false);
            btnAuto.setSelected(true);
        } else if (v == dialog.findViewById(R.id.popup_preset_butt_add)) {
            DebugLog.logDebug(logTag, " add button");
            addPreset();
            return;
        } else {
            if (v == dialog.findViewById(R.id.popup_preset_butt_close)) {
                DebugLog.logDebug(logTag, " close button");
                dismiss();
            }
            return;
        }
        refreshList();
    }

    /**
     * Builds the managers, the window and the adapter in an order the later steps rely on.
     * requestFeature must come before setContentView, as Android requires. The adapter gets three
     * listeners: move up, delete, and a row click that applies the preset. Loading both managers
     * comes before initButtonStates and refreshList, which read their counts and rows.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DebugLog.logDebug(logTag, "onCreateDialog");
        lockWarner = new ErrorNotifier();
        toaster = new Toaster();
        myPresetManager = new PresetManager();
        myPresetManager.init(context);
        myPresetManager.setPresetType(PresetManager.PresetType.PRESET_TYPE_MY);
        autoPresetManager = new PresetManager();
        autoPresetManager.init(context);
        autoPresetManager.setPresetType(PresetManager.PresetType.PRESET_TYPE_AUTO);
        
        final Dialog presetPopUp = new Dialog(getActivity());
        presetPopUp.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        presetPopUp.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        presetPopUp.setContentView(R.layout.popup_preset);
        presetPopUp.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        presetPopUp.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        presetPopUp.show();
        dialog = presetPopUp;

        PresetAdapter presetAdapter = new PresetAdapter(
                new PresetAdapter.OnItemButtonListener() {

                    @Override
                    public void onButtonClick(int position) {
                        DebugLog.logDebug(logTag, "move up Item is selected " + position);
                        moveItemUp(position);
                    }
                },
                new PresetAdapter.OnItemButtonListener() {

                    @Override
                    public void onButtonClick(int position) {
                        DebugLog.logDebug(logTag, "delete  Item is selected " + position);
                        deleteItem(position);
                    }
                },
                new PresetAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClicked(int position) {
                        DebugLog.logDebug(logTag, "List item clicked : " + position);
                        selectPreset(position);

                    }
                });

        lvPresetList = presetPopUp.findViewById(R.id.popup_preset_list);
        if(context != null) {
            int heightValue = ((MainActivity)context).getScreenHeightPx();
            // The list takes 30% of the screen height, for example 576 px on a 1920 px screen.
            int desiredHeight = (int)(heightValue*0.3);
            DebugLog.logDebug(logTag, "heightScreenDp = " + heightValue);
            DebugLog.logDebug(logTag, "desireHeight = " + desiredHeight);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    desiredHeight);
            lvPresetList.setLayoutParams(params);
        }
        lvPresetList.setAdapter(presetAdapter);
        adapter = presetAdapter;
        lvPresetList.setOnItemClickListener(this);
        presetPopUp.findViewById(R.id.popup_preset_butt_user).setOnClickListener(this);
        presetPopUp.findViewById(R.id.popup_preset_butt_auto).setOnClickListener(this);
        presetPopUp.findViewById(R.id.popup_preset_butt_add).setOnClickListener(this);
        presetPopUp.findViewById(R.id.popup_preset_butt_close).setOnClickListener(this);

        myPresetManager.load();
        autoPresetManager.load();
        initButtonStates();
        refreshList();

        return presetPopUp;
    }

    /**
     * Only logs; row clicks are handled through PresetAdapter.OnItemClickListener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        DebugLog.logDebug(logTag, "item click");
        
    }
    
    /**
     * Closes the popup whenever the fragment pauses; the state-loss variant avoids an exception if
     * the state has already been saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissAllowingStateLoss();
    }
}
