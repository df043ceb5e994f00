/*
 * Empties the app's cache directory, deleting contents depth-first but keeping the directory
 * itself.
 */
package org.belrito.iris.util;

import java.io.File;

/**
 * Files the app caches, in its cache directory.
 */
public class FileCache {

    public static void clear() {
        delete(AppUtils.getAppContext().getCacheDir(), false);
    }

    /**
     * listFiles gives null for a plain file, which ends the recursion there.
     */
    private static void delete(File file, boolean self) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        if (self) {
            file.delete();
        }
    }
}
