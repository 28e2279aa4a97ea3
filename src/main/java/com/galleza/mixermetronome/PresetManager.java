/*
 * Keeps an in-memory list of presets of one kind, user-made or automatic, and stores it as a
 * binary file through PrefStore, with the file name chosen by the current preset type. init must
 * run before load, save or addPreset, since they use the stored Context, and the type must be set
 * before load or save, since NONE gives a null file name. The file is a 12-byte header of three
 * big-endian ints followed by records of 35 big-endian ints: bpm, meter, beatValue, 16 pattern
 * values and 16 volumes. addPreset, and removePreset and movePresetUp on a valid position, write
 * the list back at once through save.
 */
package com.galleza.mixermetronome;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

public class PresetManager {

    /**
     * Size in bytes of the file header: three 4-byte ints for year, month and day.
     */
    final int headerSize = 12;
    final int defaultYear = 2017;     // default year
    final int defaultMonth = 12;      // default month
    final int defaultDay = 18;        // default day

    /**
     * Cap on the automatic list length, applied only in addPreset.
     */
    final int maxAutoPresets = 20;
    /**
     * Pattern and volume values per record; 3 + 16 + 16 = 35 ints, which gives the 140-byte record
     * size used by load and save.
     */
    final int maxBeatCount = 16;

    public enum PresetType {
        PRESET_TYPE_NONE(-1),
        PRESET_TYPE_MY(0),
        PRESET_TYPE_AUTO(1)
        ;
        private int value;
        PresetType(int t) {
            value = t;
        }
    }

    /**
     * Set by init; load, save and the duplicate toast in addPreset use it.
     */
    Context context = null;
    PresetType presetType = PresetType.PRESET_TYPE_NONE;

    /**
     * Automatic presets are kept with the newest at index 0; user presets in the order they were
     * added.
     */
    private ArrayList<Preset> presets = new ArrayList<>();

    /**
     * Reads the first four bytes as a big-endian int, masking each with 0xFF so a negative byte
     * doesn't sign-extend into the higher bits; bytes 0, 0, 1, 44 give 256 + 44 = 300.
     */
    private int bytesToInt(byte[] bytes) {
        return  (bytes[0] & 0xFF) << 24
                | (bytes[1] & 0xFF) << 16
                | (bytes[2] & 0xFF) << 8
                | (bytes[3] & 0xFF);
    }

    /**
     * Presets match only when bpm, meter, beatValue and the first MAX_BEAT_NUM_VALUE entries of
     * both arrays are equal, so both arrays need at least that many elements.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean isSamePreset(Preset lPreset, Preset rPreset) {
        if (lPreset.bpm != rPreset.bpm) {
            return false;
        }
        if (lPreset.meter != rPreset.meter) {
            return false;
        }
        if (lPreset.beatValue != rPreset.beatValue) {
            return false;
        }
        int maxBeatNum = VolMixerDialog.MixerValue.MAX_BEAT_NUM_VALUE.getValue();
        for (int i = 0; i < maxBeatNum; ++i) {
            if (lPreset.beatPattern[i] != rPreset.beatPattern[i]) {
                return false;
            }
        }
        for (int i = 0; i < maxBeatNum; ++i) {
            if (lPreset.mixVolumes[i] != rPreset.mixVolumes[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Log tag, set from a string resource in init and null until then.
     */
    String tag;
    /**
     * MY and AUTO map to separate files, so the two lists are stored apart; NONE gives null.
     */
    private String getPresetFileName(PresetType presetType) {
        String fileName = null;
        if (presetType == PresetType.PRESET_TYPE_MY) {
            fileName = "preset_data_file_my.dat";
        } else if (presetType == PresetType.PRESET_TYPE_AUTO) {
            fileName = "preset_data_file_auto.dat";
        }
        return fileName;
    }

    /**
     * Linear scan with isSamePreset, so each add costs one pass over the list.
     */
    private boolean containsPreset(Preset preset) {
        for (int i = 0; i < presets.size(); ++i) {
            if (isSamePreset(presets.get(i), preset)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inverse of bytesToInt: splits val into four bytes, most significant first, each cast keeping
     * the low 8 bits of its shift, so 300 becomes 0, 0, 1, 44.
     */
    private byte[] intToBytes(int val) {
        byte[] b  = new byte[4];
        b[0] = (byte)(val >> 24);
        b[1] = (byte)(val >> 16);
        b[2] = (byte)(val >> 8);
        b[3] = (byte)(val);
        return b;
    }

    public PresetManager() {
    }

    public int getPresetCount() {
        return presets.size();
    }

    public Preset getPreset(int index) {
        // Only the upper bound is checked; an index at or past the count gives null.
        if (index >= getPresetCount()) {
            return null;
        }
        Preset data = presets.get(index);
        DebugLog.logDebug(tag, " data.meter = " + data.meter);
        return data;
    }

    /**
     * Must run before load, save or addPreset, since they use context; also sets the log tag.
     */
    public void init(Context context) {
        this.context = context;
        this.tag = this.context.getString(R.string.PopupPresetData_TAG);
    }

    public void setPresetType(PresetType presetType) {
        this.presetType = presetType;
    }

    /**
     * Stores a copy built through set, not the caller's object. With type NONE neither branch
     * runs, so nothing is added but save still runs.
     */
    public void addPreset(Preset preset) {
        if (presetType == PresetType.PRESET_TYPE_AUTO) {

            // Drops the last (oldest) entry so the list stays at no more than 20 after the insert
            // below. A preset already in the list is not inserted, so nothing is dropped for it.
            if (presets.size() >= maxAutoPresets && !containsPreset(preset)) {
                presets.remove(presets.size() - 1);
            }

            Preset presetData = new Preset();
            presetData.set(preset.bpm, preset.meter, preset.beatValue, preset.beatPattern, preset.mixVolumes);

            // An automatic preset already in the list is neither added again nor moved to the
            // front.
            if (!containsPreset(presetData)) {
                presets.add(0, presetData); // add preset data at first position
            }

        }
        else if (presetType == PresetType.PRESET_TYPE_MY) {
            Preset presetData = new Preset();
            presetData.set(preset.bpm, preset.meter, preset.beatValue, preset.beatPattern, preset.mixVolumes);

            // A duplicate user preset is not added; a short toast reports it instead.
            if (!containsPreset(presetData)) {
                presets.add(presetData);
            } else {
                Toast.makeText(context, context.getString(R.string.popup_preset_duplicated_preset), Toast.LENGTH_SHORT).show();
            }
        }
        DebugLog.logDebug(tag, "preset item added current total count : " + presets.size());
        save();
    }

    /**
     * Appends the file's records to the current list without clearing it first, so records already
     * in memory stay ahead of them.
     */
    public void load() {
        // read stored preset data
        PrefStore prefStore = new PrefStore();
        prefStore.init(context);
        // When neither check is true, nothing is read and the list is left as it was.
        if (prefStore.exists("preset") || prefStore.hasData("preset")) {
            // Room for the whole file, and at least for 100 presets plus the header:
            // 100 * 35 * 4 + 12 = 14012 bytes.
            byte[] b = new byte[(int) Math.max(100 * 35 * 4 + headerSize, prefStore.length("preset", getPresetFileName(presetType)))];
            // readLength, not b.length, marks where real data ends; the zero-filled rest of b is
            // never parsed as records.
            int readLength = prefStore.read("preset", getPresetFileName(presetType), b);
            DebugLog.logDebug(tag, "readLength = " + readLength);
            if (readLength > 0) {
                DebugLog.logDebug(tag, "read file success");
            } else {
                DebugLog.logDebug(tag, "read file fail");
            }

            // The header date is read only for logging and has no effect on parsing.
            int cursor = 0;
            byte[] year = new byte[4];
            byte[] month = new byte[4];
            byte[] day = new byte[4];
            System.arraycopy(b, cursor, year, 0, 4); cursor += 4;
            int iYear = bytesToInt(year);
            System.arraycopy(b, cursor, month, 0, 4); cursor += 4;
            int iMonth = bytesToInt(month);
            System.arraycopy(b, cursor, day, 0, 4); cursor += 4;
            int iDay = bytesToInt(day);

            DebugLog.logDebug(tag, " year " + iYear);
            DebugLog.logDebug(tag, " month " + iMonth);
            DebugLog.logDebug(tag, " day " + iDay);

            // Reads every preset the buffer holds. It stops when fewer than 140 bytes remain, so a
            // failed read (readLength <= 0) or a partial trailing record adds nothing.
            for (int index = 0; index < b.length / 140; ++index) {
                // each item needs 35 ints (140 bytes)
                if (readLength - cursor < 140) {
                    break;
                }
                int[] beatPattern = new int[VolMixerDialog.MixerValue.MAX_BEAT_NUM_VALUE.getValue()];
                int[] mixVolumes = new int[VolMixerDialog.MixerValue.MAX_BEAT_NUM_VALUE.getValue()];

                byte[] bpmBytes = new byte[4];
                System.arraycopy(b, cursor, bpmBytes, 0, 4);
                cursor += 4;
                int bpm = bytesToInt(bpmBytes);

                byte[] meterBytes = new byte[4];
                System.arraycopy(b, cursor, meterBytes, 0, 4);
                cursor += 4;
                int meter = bytesToInt(meterBytes);

                byte[] beatValueBytes = new byte[4];
                System.arraycopy(b, cursor, beatValueBytes, 0, 4);
                cursor += 4;
                int beatValue = bytesToInt(beatValueBytes);

                // Always reads maxBeatCount values, so MAX_BEAT_NUM_VALUE must be at least that or
                // this write goes past the array.
                for (int i = 0; i < maxBeatCount; ++i) {
                    byte[] beatPatternBytes = new byte[4];
                    System.arraycopy(b, cursor, beatPatternBytes, 0, 4);
                    cursor += 4;
                    beatPattern[i] = bytesToInt(beatPatternBytes);
                }

                for (int i = 0; i < maxBeatCount; ++i) {
                    byte[] mixVolumeBytes = new byte[4];
                    System.arraycopy(b, cursor, mixVolumeBytes, 0, 4);
                    cursor += 4;
                    mixVolumes[i] = bytesToInt(mixVolumeBytes);
                }

                // Records are appended at the end, so the list keeps the file's order.
                Preset presetData = new Preset();
                presetData.set(bpm, meter, beatValue, beatPattern, mixVolumes);
                presets.add(presetData);
            }
        }
    }
    /**
     * Only the upper bound is checked; a valid index removes the item and saves, any other only
     * logs.
     */
    public void removePreset(int index) {
        if (presets.size() > index) {
            presets.remove(index);
            save();
        } else {
            DebugLog.logDebug(tag, "Error posistion");
        }
    }
    /**
     * Writes only when the "preset" store already exists or has data. The header is always the
     * fixed values defaultYear, defaultMonth and defaultDay. The return value is always false, so
     * the write outcome shows only in the log.
     */
    public boolean save() {
        PrefStore prefStore = new PrefStore();
        prefStore.init(context);
        // data exists
        if (prefStore.exists("preset") || prefStore.hasData("preset")) {
            // For 3 presets: 3 * 140 + 12 = 432 bytes.
            byte[] b = new byte[presets.size() * 35 * 4 + headerSize]; // 35 ints per preset + 12 byte header
            int cursor = 0;
            System.arraycopy(intToBytes(defaultYear), 0, b, cursor, 4); cursor += 4; // year
            System.arraycopy(intToBytes(defaultMonth), 0, b, cursor, 4); cursor += 4; // month
            System.arraycopy(intToBytes(defaultDay), 0, b, cursor, 4); cursor += 4; // day

            for (int i = 0; i < presets.size(); ++i) {
                int bpm = presets.get(i).bpm;   // bpm
                int meter = presets.get(i).meter;   // meter
                int beatValue = presets.get(i).beatValue;   // beatValue
                int[] beatPattern = presets.get(i).beatPattern.clone();   // beatPattern
                int[] mixVolumes = presets.get(i).mixVolumes.clone();   // mixVolumes

                DebugLog.logDebug(tag, "save bpm = "+bpm);
                System.arraycopy(intToBytes(bpm), 0, b, cursor, 4);
                cursor += 4;
                System.arraycopy(intToBytes(meter), 0, b, cursor, 4);
                cursor += 4;
                System.arraycopy(intToBytes(beatValue), 0, b, cursor, 4);
                cursor += 4;

                // Writes exactly maxBeatCount values from each array, so each array needs at least
                // that many elements.
                for (int j = 0; j < maxBeatCount; ++j) {
                    System.arraycopy(intToBytes(beatPattern[j]), 0, b, cursor, 4);
                    cursor += 4;
                }
                for (int j = 0; j < maxBeatCount; ++j) {
                    System.arraycopy(intToBytes(mixVolumes[j]), 0, b, cursor, 4);
                    cursor += 4;
                }
            }
            // After the loops cursor equals b.length, so the whole buffer is passed to write.
            if (prefStore.write("preset", getPresetFileName(presetType), b, cursor)) {
                DebugLog.logDebug(tag, "write file success");
            } else {
                DebugLog.logDebug(tag, "write file fail");
            }
        }
        return false;
    }

    /**
     * Moves the item at position one place up by removing it and reinserting at position - 1;
     * position 2 of [A, B, C] gives [A, C, B]. Position 0 or one past the end returns false and
     * saves nothing.
     */
    public boolean movePresetUp(int position) {
        boolean result = true;

        if ( position > 0 && position < presets.size()) {
            Preset presetItem = presets.get(position);
            presets.remove(position);
            presets.add(position - 1, presetItem);
            save();
        } else {
            DebugLog.logDebug(tag, "Error pos");
            result = false;
        }

        return result;
    }
}
