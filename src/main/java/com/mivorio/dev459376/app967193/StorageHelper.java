/*
 * Tells callers whether external storage is mounted, by checking the platform's storage state.
 */
package com.mivorio.dev459376.app967193;

import android.os.Environment;

public final class StorageHelper {
    private StorageHelper() {
    }

    /** External storage is mounted and writable. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
