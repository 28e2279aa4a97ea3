/*
 * Inflates the settings screen from an XML preference resource and attaches change listeners to
 * four of its preferences. The safe-volume switch listener only logs the new value. The three beat
 * bar pickers (shape, color and focused color) follow one pattern. Each is given its drawable
 * array name and falls back to index 1 when nothing is stored. Each then shows its current value
 * as the summary and updates that summary on every change.
 */
package com.galleza.mixermetronome;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment {
    final String tag = "SettingsFragment";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any findPreference call, because the keys looked up below exist
        // only after this resource is inflated.
        addPreferencesFromResource(R.xml.pref_settings);
        Preference soundEffectPreference = findPreference("pref_key_settings_switch_safe_volume");
        // Returning true lets the framework store the new switch value; the listener does nothing
        // else besides debug logging.
        soundEffectPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DebugLog.logDebug(tag, "newValue = " + newValue.toString());
                DebugLog.logDebug(tag, "onPreferenceChange");
                return true;
            }
        });

        Setting_ListPreference_1Image_1Text beatBarShapePreference = (Setting_ListPreference_1Image_1Text)findPreference("pref_key_setting_beat_bar_shape");
        beatBarShapePreference.setDrawableListName( "@array/array_drawable_setting_beat_bar_shape" );
        // When nothing is stored yet, selecting index 1 makes getValue() non-null before
        // toString() is called on it below.
        if (beatBarShapePreference.getValue() == null) {
            beatBarShapePreference.setValueIndex(1);
        }
        // Sets the initial summary; the listener below keeps it matched to later selections.
        beatBarShapePreference.setSummary(beatBarShapePreference.getValue().toString());
        beatBarShapePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The summary is updated from newValue before returning true, so it already shows
                // the choice the framework is about to store.
                preference.setSummary(newValue.toString());
                DebugLog.logDebug(tag, "newValue = " + newValue.toString());
                DebugLog.logDebug(tag, "onPreferenceChange");
                return true;
            }
        });

        // Same setup as the shape picker, with the color drawable array and its own preference
        // key.
        Setting_ListPreference_1Image_1Text beatBarColorPreference = (Setting_ListPreference_1Image_1Text)findPreference("pref_key_setting_beat_bar_color");
        beatBarColorPreference.setDrawableListName( "@array/array_drawable_setting_beat_bar_color" );
        if (beatBarColorPreference.getValue() == null) {
            beatBarColorPreference.setValueIndex(1);
        }
        beatBarColorPreference.setSummary(beatBarColorPreference.getValue().toString());
        beatBarColorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());
                DebugLog.logDebug(tag, "newValue = " + newValue.toString());
                DebugLog.logDebug(tag, "onPreferenceChange");
                return true;
            }
        });

        // Same setup again for the focused color picker; all three pickers default to index 1
        // independently.
        Setting_ListPreference_1Image_1Text beatBarFocusedColorPreference = (Setting_ListPreference_1Image_1Text)findPreference("pref_key_setting_beat_bar_focused_color");
        beatBarFocusedColorPreference.setDrawableListName( "@array/array_drawable_setting_beat_bar_focused_color" );
        if (beatBarFocusedColorPreference.getValue() == null) {
            beatBarFocusedColorPreference.setValueIndex(1);
        }
        beatBarFocusedColorPreference.setSummary(beatBarFocusedColorPreference.getValue().toString());
        beatBarFocusedColorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());
                DebugLog.logDebug(tag, "newValue = " + newValue.toString());
                DebugLog.logDebug(tag, "onPreferenceChange");
                return true;
            }
        });
    }
}
