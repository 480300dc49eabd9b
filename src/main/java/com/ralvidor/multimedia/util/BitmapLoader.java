package com.ralvidor.multimedia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads images from files, scaled down by powers of two so that neither side exceeds MAX_SIDE.
 */
public class BitmapLoader {
    private static final int MAX_SIDE = 1024;

    /** The image at filePath, or null when it is missing or not an image. */
    public static Bitmap loadBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // A missing or unreadable file leaves the size at or below zero.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Example: a 4000-pixel long side gives sampleSize 4, because 4000 / 4 = 1000 is at most
        // 1024.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(filePath, options);
    }
}
