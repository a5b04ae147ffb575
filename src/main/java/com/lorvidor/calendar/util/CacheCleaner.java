package com.lorvidor.calendar.util;

import android.content.Context;

import java.io.File;

/**
 * Empties the app's cache folders, e.g. after the holiday file was dropped.
 */
public class CacheCleaner {

    /**
     * Deletes everything in the internal cache folder, and with includeExternal also in the
     * external one. The folders themselves stay.
     */
    public static void clearCache(Context context, boolean includeExternal) {
        deleteContents(context.getCacheDir());
        if (includeExternal) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }
}
