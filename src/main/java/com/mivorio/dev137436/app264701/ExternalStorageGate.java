/*
 * Gives one yes-or-no check that external storage is in the MEDIA_MOUNTED state, a state that
 * read-only mounts do not report.
 */
package com.mivorio.dev137436.app264701;

import android.os.Environment;

/**
 * Tells whether a download may start now: the external storage the cache lives on is mounted
 * writable.
 */
public class ExternalStorageGate {

    public static boolean isReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
