/*
 * Saves and loads raw byte files by store and file name, with each store a folder under the app's
 * private files folder. init must run first to set the root, since every path is built from root,
 * store and file name. write makes the store's folder itself before writing, and read fills a
 * caller's buffer that length can size.
 */
package com.galleza.mixermetronome;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Binary files kept in named stores, one folder per store under the app's private files folder.
 */
public class PrefStore {

    /**
     * Null until init, so init must come before any other call.
     */
    File root = null;

    public void init(Context context) {
        root = context.getFilesDir();
    }

    /**
     * Makes the store's folder when it is missing, so a fresh install can save at once. False
     * only when the folder cannot be made.
     */
    public boolean exists(String store) {
        File dir = new File(root, store);
        return dir.isDirectory() || dir.mkdirs();
    }

    public boolean hasData(String store) {
        // list() gives null when the folder is missing, so a missing store and an empty one both
        // report no data.
        String[] names = new File(root, store).list();
        return names != null && names.length > 0;
    }

    /**
     * The file's size in bytes, 0 when it is missing.
     */
    public long length(String store, String file) {
        return new File(new File(root, store), file).length();
    }

    /**
     * Returns the number of bytes read into buffer, or -1 when the file is missing or unreadable.
     */
    public int read(String store, String file, byte[] buffer) {
        try (FileInputStream in = new FileInputStream(new File(new File(root, store), file))) {
            int total = 0;
            int count;
            // Stops when the buffer is full or the stream ends. A file longer than the buffer is
            // cut to buffer.length bytes, so size the buffer with length first.
            while (total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) > 0) {
                total += count;
            }
            return total;
        } catch (IOException e) {
            return -1;
        }
    }

    public boolean write(String store, String file, byte[] bytes, int length) {
        if (!exists(store)) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(new File(root, store), file))) {
            // Replaces any earlier content of the file; length must not exceed bytes.length.
            out.write(bytes, 0, length);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
