/*
 * Clears Glide's memory and disk image caches from whichever thread calls, through one shared
 * instance.
 */
package org.belrito.iris.util;

import android.os.Looper;

import com.bumptech.glide.Glide;

/**
 * The images loaded for the app, held by Glide in memory and on disk.
 */
public class ImageCache {

    private static final ImageCache instance = new ImageCache();

    public static ImageCache getInstance() {
        return instance;
    }

    /**
     * Glide clears memory only on the main thread and its disk only off it.
     */
    public void clear() {
        Glide glide = Glide.get(AppUtils.getAppContext());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            glide.clearMemory();
            // On the main thread the disk clear runs on a new thread, so the caller returns before
            // the disk is empty.
            new Thread(glide::clearDiskCache).start();
        } else {
            glide.clearDiskCache();
        }
    }
}
