/*
 * Tells whether external storage can be written by comparing its state with MEDIA_MOUNTED; a
 * read-only mount gives false.
 */
package com.lorrolia.lagunussadanraramp3;

import android.os.Environment;

public class Storage {

    /**
     * True while external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
