/*
 * Prepares volume-scaled PCM beat sounds for a metronome and hands them out through three rotating
 * buffers. initialize loads four WAV sounds from the app assets, copies the raw samples into every
 * buffer for every beat, then calls fillBuffer per beat to write volume-scaled copies. Writers and
 * readers claim a buffer with acquireBuffer, which marks it READING or WRITING, and return it with
 * releaseBuffer. fillBuffer claims two buffers at once and stamps both with an increasing counter,
 * and acquireBuffer picks the idle buffer with the highest stamp. The constructor must run first,
 * then initialize, before any buffer is filled or read.
 */
package com.galleza.mixermetronome;

import android.util.Log;

import com.galleza.mixermetronome.MainActivity.BeatSound;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class BeatSoundStreamBufferManager {
   
    /**
     * Ownership of one buffer: READING and WRITING mark it as claimed through acquireBuffer, and
     * IDLE means it can be claimed again.
     */
    public enum BufferState {
        READING,    
        WRITING,    
        IDLE,       
    }
    
    /**
     * Number of sound types per beat, matching the indexes 0 to 3 that soundTypeIndex returns.
     */
    final int soundTypeCount = 4;
    
    /**
     * Beats per bar, fixed by the constructor; it sizes soundData and bounds the loops in
     * resetBuffers, copyBuffer and initialize.
     */
    int beatCount = 0;
    /**
     * Three buffers let fillBuffer hold two for writing while a reader can still hold the third.
     */
    final int bufferCount = 3;
    String logTag;

    /**
     * Increasing stamp; fillBuffer increments it once per successful fill and writes it into
     * bufferLockTimes for both buffers it wrote.
     */
    int lockCounter; 
    /**
     * Claim state per buffer, all IDLE after resetBuffers.
     */
    BufferState bufferStates[] = new BufferState[bufferCount]; 
    /**
     * Stamp of the fill that last wrote each buffer; a higher value means newer data, and
     * acquireBuffer picks the idle buffer with the highest one.
     */
    int bufferLockTimes[] = new int[bufferCount]; 
    /**
     * Indexed as [buffer][beat][sound type][byte], each innermost array holding BUFFER_LENGTH
     * bytes, so with beatCount 4 the whole table is 3 * 4 * 4 * 262144 = 12582912 bytes.
     */
    byte soundData[][][][] = null; 
    /**
     * 262144 bytes per sound, which is 131072 16-bit samples.
     */
    private final int BUFFER_LENGTH = 1024 * 256; 
    
    /**
     * Raw samples of each sound after its header, kept unscaled so every volume change starts from
     * the original data.
     */
    byte accentStream[] = new byte[BUFFER_LENGTH];
    byte strongStream[] = new byte[BUFFER_LENGTH];
    byte middleStream[] = new byte[BUFFER_LENGTH];
    byte subBeatStream[] = new byte[BUFFER_LENGTH];
    
    /**
     * Stays all zero; getZeroBuffer returns this same array, not a copy.
     */
    byte zeroBuffer[] = new byte[BUFFER_LENGTH]; 
    
    /**
     * Byte counts returned by the single read in loadSoundFiles; 0 if that sound was never read.
     */
    int accentLength = 0;
    int strongLength = 0;
    int middleLength = 0;
    int subBeatLength = 0;
    
    /**
     * Set by initialize; loadSoundFiles, getOriginalStream, scaleSoundVolume and fillBuffer call
     * it without a null check.
     */
    MainActivity activity = null;
   
    /**
     * Maps a sound to its third index in soundData; any other value, including null, matches no
     * branch and yields 0, the accent slot.
     */
    private int soundTypeIndex(BeatSound sound) {
        int typeIndex = 0;
        if (sound == BeatSound.ACCENT_SOUND)
            typeIndex = 0;
        else if (sound == BeatSound.STRONG_SOUND)
            typeIndex = 1;
        else if (sound == BeatSound.MIDDLE_SOUND)
            typeIndex = 2;
        else if (sound == BeatSound.SUB_BEAT_SOUND)
            typeIndex = 3;
        
        return typeIndex;
    }
    
    /**
     * Falls back to a single space when initialize has not yet set the activity, so the buffer
     * claim methods can log before initialization.
     */
    private String getLocalizedString(int id) {
        if (activity != null) {
            return activity.getString(id);
        }else {
            return " ";
        }
    }

    /**
     * Reads the four sound assets in order into the accent, strong, middle and sub-beat arrays. An
     * IOException on any file stops the sequence, so later sounds keep their earlier content,
     * which on a first call is zero samples and a length of 0.
     */
    private void loadSoundFiles() {
        DataInputStream dataInputStream = null;
        try {
        
            FileInputStream assetsInputStream1 = activity.getAssets().openFd(
                    activity.getString(R.string.BeatSoundStreamBufferManager_audio_file1))
                    .createInputStream();
            dataInputStream = new DataInputStream(
                    assetsInputStream1);
            // Skips the 44-byte WAV header. A single read may return fewer bytes than requested.
            // The stored length is whatever this one call returned.
            dataInputStream.skipBytes(44);
            // DataInputStream.read returns -1 if the data ends right at the header, and that value
            // is stored as the length unchanged.
            accentLength = dataInputStream.read(accentStream, 0,
                    BUFFER_LENGTH);
            // Both streams are closed after each file, and the finally block closes the last data
            // stream again; closing an already closed stream has no effect.
            dataInputStream.close();
            assetsInputStream1.close();

            FileInputStream assetsInputStream2 = activity.getAssets().openFd(
                    activity.getString(R.string.BeatSoundStreamBufferManager_audio_file2))
                    .createInputStream();
            dataInputStream = new DataInputStream(assetsInputStream2);
            dataInputStream.skipBytes(44);
            strongLength = dataInputStream
                    .read(strongStream, 0, BUFFER_LENGTH);
            dataInputStream.close();
            assetsInputStream2.close();
            
            FileInputStream assetsInputStream3 = activity.getAssets().openFd(
                    activity.getString(R.string.BeatSoundStreamBufferManager_audio_file3))
                    .createInputStream();
            dataInputStream = new DataInputStream(assetsInputStream3);
            dataInputStream.skipBytes(44);
            middleLength = dataInputStream
                    .read(middleStream, 0, BUFFER_LENGTH);
            dataInputStream.close();
            assetsInputStream3.close();
            
            FileInputStream assetsInputStream4 = activity.getAssets().openFd(
                    activity.getString(R.string.BeatSoundStreamBufferManager_audio_file4))
                    .createInputStream();
            dataInputStream = new DataInputStream(assetsInputStream4);
            dataInputStream.skipBytes(44);
            subBeatLength = dataInputStream
                    .read(subBeatStream, 0, BUFFER_LENGTH);
            dataInputStream.close();
            assetsInputStream4.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the data stream also closes the asset stream under it when a read throws.
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Marks every buffer IDLE with stamp 0 and copies the full raw sound arrays into every beat of
     * all three buffers, so each slot starts unscaled. Must run after loadSoundFiles, since it
     * copies the arrays that method fills.
     */
    private void resetBuffers()
    {
        for(int bufIndex = 0; bufIndex < bufferCount; bufIndex++)
        {
            bufferStates[bufIndex] = BufferState.IDLE;
            bufferLockTimes[bufIndex] = 0;
        }
        for(int beatIndex = 0; beatIndex < beatCount; beatIndex++)
        {
            System.arraycopy(accentStream, 0, soundData[0][beatIndex][soundTypeIndex(BeatSound.ACCENT_SOUND)], 0, accentStream.length);
            System.arraycopy(accentStream, 0, soundData[1][beatIndex][soundTypeIndex(BeatSound.ACCENT_SOUND)], 0, accentStream.length);
            System.arraycopy(accentStream, 0, soundData[2][beatIndex][soundTypeIndex(BeatSound.ACCENT_SOUND)], 0, accentStream.length);
            System.arraycopy(strongStream, 0, soundData[0][beatIndex][soundTypeIndex(BeatSound.STRONG_SOUND)], 0, strongStream.length);
            System.arraycopy(strongStream, 0, soundData[1][beatIndex][soundTypeIndex(BeatSound.STRONG_SOUND)], 0, strongStream.length);
            System.arraycopy(strongStream, 0, soundData[2][beatIndex][soundTypeIndex(BeatSound.STRONG_SOUND)], 0, strongStream.length);
            System.arraycopy(middleStream, 0, soundData[0][beatIndex][soundTypeIndex(BeatSound.MIDDLE_SOUND)], 0, middleStream.length);
            System.arraycopy(middleStream, 0, soundData[1][beatIndex][soundTypeIndex(BeatSound.MIDDLE_SOUND)], 0, middleStream.length);
            System.arraycopy(middleStream, 0, soundData[2][beatIndex][soundTypeIndex(BeatSound.MIDDLE_SOUND)], 0, middleStream.length);
            System.arraycopy(subBeatStream, 0, soundData[0][beatIndex][soundTypeIndex(BeatSound.SUB_BEAT_SOUND)], 0, subBeatStream.length);
            System.arraycopy(subBeatStream, 0, soundData[1][beatIndex][soundTypeIndex(BeatSound.SUB_BEAT_SOUND)], 0, subBeatStream.length);
            System.arraycopy(subBeatStream, 0, soundData[2][beatIndex][soundTypeIndex(BeatSound.SUB_BEAT_SOUND)], 0, subBeatStream.length);
        }
    }

    /**
     * Makes the destination buffer equal to the reference for every beat and all four sound types;
     * fillBuffer uses it to bring the older of its two buffers up to date before writing one beat
     * into both.
     */
    private void copyBuffer(int refBufIndex,int destBufIndex)
    {
        for(int curBeat = 0; curBeat < beatCount; curBeat++)
        {
            System.arraycopy(soundData[refBufIndex][curBeat][soundTypeIndex(BeatSound.ACCENT_SOUND)], 0,
                    soundData[destBufIndex][curBeat][soundTypeIndex(BeatSound.ACCENT_SOUND)], 0, soundData[refBufIndex][curBeat][soundTypeIndex(BeatSound.ACCENT_SOUND)].length);
            
            System.arraycopy(soundData[refBufIndex][curBeat][soundTypeIndex(BeatSound.STRONG_SOUND)], 0,
                    soundData[destBufIndex][curBeat][soundTypeIndex(BeatSound.STRONG_SOUND)], 0, soundData[refBufIndex][curBeat][soundTypeIndex(BeatSound.STRONG_SOUND)].length);
            
            System.arraycopy(soundData[refBufIndex][curBeat][soundTypeIndex(BeatSound.MIDDLE_SOUND)], 0,
                    soundData[destBufIndex][curBeat][soundTypeIndex(BeatSound.MIDDLE_SOUND)], 0, soundData[refBufIndex][curBeat][soundTypeIndex(BeatSound.MIDDLE_SOUND)].length);
            
            System.arraycopy(soundData[refBufIndex][curBeat][soundTypeIndex(BeatSound.SUB_BEAT_SOUND)], 0,
                    soundData[destBufIndex][curBeat][soundTypeIndex(BeatSound.SUB_BEAT_SOUND)], 0, soundData[refBufIndex][curBeat][soundTypeIndex(BeatSound.SUB_BEAT_SOUND)].length);
        }
    }
    
    
    /**
     * Returns the unscaled array that loadSoundFiles read the given sound into, chosen through the
     * same index mapping as soundData.
     */
    private byte[] getOriginalStream(BeatSound beatSound) {
        byte[] beatSoundStreamOriginalArray = null;
        int typeIndex = soundTypeIndex(beatSound);
        if (typeIndex == 0) {
            beatSoundStreamOriginalArray = accentStream;
        } else if (typeIndex == 1) {
            beatSoundStreamOriginalArray = strongStream;
        } else if (typeIndex == 2) {
            beatSoundStreamOriginalArray = middleStream;
        } else if (typeIndex == 3) {
            beatSoundStreamOriginalArray = subBeatStream;
        }
        if (beatSoundStreamOriginalArray == null) {
            Log.e(logTag, activity.getString(R.string.BeatSoundStreamBufferManager_getBeatSoundStreamOriginal_error));
        }
        return beatSoundStreamOriginalArray;
    }
    // Scales the 16-bit little-endian samples of the original sound by vol / 10.
    private void scaleSoundVolume(int targetBufIndex,int targetBeatIndex,int vol,BeatSound soundType)
    {
        byte srcSoundArray[] = getOriginalStream(soundType);
        byte destStream[] = soundData[targetBufIndex][targetBeatIndex][soundTypeIndex(soundType)];
        
        // Covers all 131072 samples of the array, including the zero tail past the loaded length.
        int copyLen = srcSoundArray.length / 2;
        for(int index = 0; index < copyLen; index ++)
        {
            // Builds the signed sample from the low byte plus the high byte shifted by 8, and
            // divides by 10 before multiplying, so the integer division truncates first: sample
            // 1234 with vol 10 becomes 123 * 10 = 1230, and with vol 5 it becomes 615; the product
            // is narrowed back to a short.
            short originalVal = (short) ((short)((srcSoundArray[2 * index] & 0xFF) + (srcSoundArray[2 * index + 1] << 8)) / 10 *vol);
            // Writes the low byte first, keeping the little-endian order of the source.
            destStream[2 * index] = (byte) (originalVal & 0xFF);
            destStream[2 * index + 1] = (byte) ((originalVal >> 8) & 0xFF);
        }
        DebugLog.logDebug(logTag, activity.getString(R.string.BeatSoundStreamBufferManager_precessBeatSoundVolMixerSub_finish));
    }
    /**
     * Returns the byte count that loadSoundFiles stored for the sound, or 0 for any other value
     * including null.
     */
    public int getSoundLength(BeatSound soundType) {
        int length = 0;
        if (soundType == BeatSound.ACCENT_SOUND) {
            length = accentLength;
        } else if (soundType == BeatSound.STRONG_SOUND) {
            length = strongLength;
        } else if (soundType == BeatSound.MIDDLE_SOUND) {
            length = middleLength;
        } else if (soundType == BeatSound.SUB_BEAT_SOUND) {
            length = subBeatLength;
        }
        return length;
    }

    public byte[] getZeroBuffer() {
        return zeroBuffer;
    }

    /**
     * A negative bufferIndex, such as the -1 that acquireBuffer returns on failure, yields null
     * instead of an index error; beatIndex must lie in 0 to beatCount - 1.
     */
    public byte[] getSoundData(int bufferIndex,int beatIndex,BeatSound soundType) {
        int soundTypeIndex = soundTypeIndex(soundType);
        
        if(bufferIndex < 0) {
            return null;
        }else {
            return soundData[bufferIndex][beatIndex][soundTypeIndex];
        }
    }

    // Locks the most recently updated idle buffer; returns -1 if none is available.
    public int acquireBuffer(BufferState bufferState){
        // Only a claim for reading or writing is accepted; IDLE or null returns -1 without
        // touching any buffer.
        if((bufferState != BufferState.WRITING) && (bufferState != BufferState.READING))
        {
            DebugLog.logDebug(logTag, getLocalizedString(R.string.BeatSoundStreamBufferManager_getBufferIndexByStateAndLock_err_chk_state));
            return -1;
        }
        // Starting at -1 lets a buffer with stamp 0 win, and the strict comparison keeps the
        // lowest index on equal stamps. With stamps [1, 1, 0] and all idle, buffer 0 is chosen;
        // once buffer 0 is WRITING, the next call chooses buffer 1.
        int selectedBufIndex = -1;
        int selectedLockCounter = -1;
    
        for(int curBufferIndex = 0; curBufferIndex < bufferCount; curBufferIndex++)
        {
            if(bufferStates[curBufferIndex] == BufferState.IDLE)
            {
                if(bufferLockTimes[curBufferIndex] > selectedLockCounter)
                {
                    selectedBufIndex = curBufferIndex;
                    selectedLockCounter = bufferLockTimes[curBufferIndex];
                }
            }
        }
    
        // Setting the state here is what makes a second call skip this buffer.
        if((selectedBufIndex >= 0) && (selectedBufIndex < bufferCount))
        {
            bufferStates[selectedBufIndex] = bufferState;
        }else
        {
            DebugLog.logDebug(logTag, getLocalizedString(R.string.BeatSoundStreamBufferManager_getBufferIndexByStateAndLock_err));
        }
    
        return selectedBufIndex;
    }
    
    /**
     * Returns a claimed buffer to IDLE; negative indexes, such as a failed acquireBuffer result,
     * are ignored. The stamp is left unchanged, so the buffer keeps its place in the newest-first
     * order. Releasing an IDLE buffer only logs.
     */
    public void releaseBuffer(int bufferIndex)
    {
        if(bufferIndex < 0)
        {
            return;
        }
        BufferState tempState = bufferStates[bufferIndex];
        if((tempState != BufferState.WRITING) && (tempState != BufferState.READING))
        {
            DebugLog.logDebug(logTag, getLocalizedString(R.string.BeatSoundStreamBufferManager_setBufferUnLock_err));
        }else
        {
            bufferStates[bufferIndex] = BufferState.IDLE;
        }
    }
    
    // Writes the volume-scaled sounds of one beat into two buffers, after syncing the older one to the newer.
    public void fillBuffer(int beatIndex, boolean isProcessSound, boolean isProcessBeatSound, int vol)
    {
        int targetBuf1Index = acquireBuffer(BufferState.WRITING);
        int targetBuf2Index = acquireBuffer(BufferState.WRITING);
        
        DebugLog.logDebug(logTag, activity.getString(R.string.BeatSoundStreamBufferManager_targetBuf1Index_lock) + targetBuf1Index);
        DebugLog.logDebug(logTag, activity.getString(R.string.BeatSoundStreamBufferManager_targetBuf2Index_lock) + targetBuf2Index);
    
        // Nothing is written unless both claims succeed, which needs at least two idle buffers.
        if((targetBuf1Index != -1) && (targetBuf2Index != -1)) {
            
            // Equal stamps mean the two already hold the same data, so no copy is made. Example:
            // if a reader holds buffer 0 with stamp 1, this call gets buffer 1 (stamp 1) and
            // buffer 2 (stamp 0), and copies buffer 1 into buffer 2 before writing.
            if(bufferLockTimes[targetBuf1Index] > bufferLockTimes[targetBuf2Index])
            {
                copyBuffer(targetBuf1Index,targetBuf2Index);
            }
            else if(bufferLockTimes[targetBuf1Index] < bufferLockTimes[targetBuf2Index])
            {
                copyBuffer(targetBuf2Index,targetBuf1Index);
            }
            
            // isProcessSound rescales the accent, strong and middle sounds of this beat; the
            // scaled data is written once into the first buffer and then copied to the second, so
            // both end identical.
            if(isProcessSound)
            {
                scaleSoundVolume(targetBuf1Index,beatIndex,vol,BeatSound.ACCENT_SOUND);
                scaleSoundVolume(targetBuf1Index,beatIndex,vol,BeatSound.STRONG_SOUND);
                scaleSoundVolume(targetBuf1Index,beatIndex,vol,BeatSound.MIDDLE_SOUND);
                System.arraycopy(soundData[targetBuf1Index][beatIndex][soundTypeIndex(BeatSound.ACCENT_SOUND)], 0, soundData[targetBuf2Index][beatIndex][soundTypeIndex(BeatSound.ACCENT_SOUND)], 0, soundData[targetBuf1Index][beatIndex][soundTypeIndex(BeatSound.ACCENT_SOUND)].length);
                System.arraycopy(soundData[targetBuf1Index][beatIndex][soundTypeIndex(BeatSound.STRONG_SOUND)], 0, soundData[targetBuf2Index][beatIndex][soundTypeIndex(BeatSound.STRONG_SOUND)], 0, soundData[targetBuf1Index][beatIndex][soundTypeIndex(BeatSound.STRONG_SOUND)].length);
                System.arraycopy(soundData[targetBuf1Index][beatIndex][soundTypeIndex(BeatSound.MIDDLE_SOUND)], 0, soundData[targetBuf2Index][beatIndex][soundTypeIndex(BeatSound.MIDDLE_SOUND)], 0, soundData[targetBuf1Index][beatIndex][soundTypeIndex(BeatSound.MIDDLE_SOUND)].length);
            }
            // isProcessBeatSound handles the sub-beat sound the same way, so separate calls can
            // give the main sounds and the sub-beat different volumes.
            if(isProcessBeatSound)
            {
                scaleSoundVolume(targetBuf1Index,beatIndex,vol,BeatSound.SUB_BEAT_SOUND);
                System.arraycopy(soundData[targetBuf1Index][beatIndex][soundTypeIndex(BeatSound.SUB_BEAT_SOUND)], 0, soundData[targetBuf2Index][beatIndex][soundTypeIndex(BeatSound.SUB_BEAT_SOUND)], 0, soundData[targetBuf1Index][beatIndex][soundTypeIndex(BeatSound.SUB_BEAT_SOUND)].length);
            }
            
            // Both buffers get the same new stamp before release, so they rank as the newest data
            // as soon as they become idle.
            lockCounter++;
            bufferLockTimes[targetBuf2Index] = lockCounter;
            bufferLockTimes[targetBuf1Index] = lockCounter;
    
            releaseBuffer(targetBuf1Index);
            releaseBuffer(targetBuf2Index);
    
            DebugLog.logDebug(logTag, activity.getString(R.string.BeatSoundStreamBufferManager_targetBuf1Index_unlock) + targetBuf1Index);
            DebugLog.logDebug(logTag, activity.getString(R.string.BeatSoundStreamBufferManager_targetBuf2Index_unlock) + targetBuf2Index);
            
        }else {
            DebugLog.logDebug(logTag, activity.getString(R.string.BeatSoundStreamBufferManager_obtain_buf_err));
        }
    }

    /**
     * Stores the activity, passes three arrays to loadVolMixer and uses what it leaves in them,
     * loads the sounds, resets the buffers, then fills every beat. The order matters: loading
     * needs the activity, and resetBuffers copies the loaded arrays. Beats below
     * volumeMixerMode[0] get two fills, the main sounds from mixerArrayMain and the sub-beat from
     * mixerArraySub; later beats get one fill with the default mixer value for all four sounds.
     * Example: with beatCount 4 and volumeMixerMode[0] of 2, beats 0 and 1 use the stored values
     * and beats 2 and 3 the default, for six fills.
     */
    public void initialize(MainActivity activity) {
        int volumeMixerMode[] = new int[1];
        int mixerArrayMain[] = new int[beatCount];
        int mixerArraySub[] = new int[beatCount];
        this.activity = activity;
        this.activity.loadVolMixer(volumeMixerMode, mixerArrayMain,
                mixerArraySub);
        logTag = this.activity
                .getString(R.string.BeatSoundStreamBufferManagerTAG);
        loadSoundFiles();
        resetBuffers();
        
        for (int curBeat = 0; curBeat < beatCount; curBeat++) {
            if (curBeat < volumeMixerMode[0]) {
                fillBuffer(curBeat, true, false, mixerArrayMain[curBeat]);
                fillBuffer(curBeat, false, true, mixerArraySub[curBeat]);
            } else {
                fillBuffer(curBeat, true, true, VolMixerDialog.MixerValue.DEFAULT_MIXER_VALUE.getValue());
            }
        }
    }

    /**
     * Allocates the whole soundData table up front for the given beat count; initialize must still
     * be called before any buffer is filled, since fillBuffer uses the activity.
     */
    public BeatSoundStreamBufferManager(int beatCount) {
        this.beatCount = beatCount;
        soundData = new byte[bufferCount][this.beatCount][soundTypeCount][BUFFER_LENGTH];
        for(int index = 0; index < BUFFER_LENGTH; index ++) {
            zeroBuffer[index] = 0;
        }
    }
    

}
