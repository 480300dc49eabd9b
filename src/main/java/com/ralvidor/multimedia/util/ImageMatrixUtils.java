/*
 * Builds a center-crop matrix. It moves the image so its center meets the view's center, then
 * scales it evenly about that point until it covers both view dimensions.
 */
package com.ralvidor.multimedia.util;

import android.graphics.Matrix;

public class ImageMatrixUtils {

    public static Matrix createCenterCropMatrix(float viewWidth, float viewHeight, float imageWidth, float imageHeight) {
        final float s;

        // Taking the larger ratio makes the image cover the view. For example, a 100x50 view and a
        // 50x50 image give max(2, 1) = 2, so the image becomes 100x100 and the excess height is
        // cropped.
        s = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
        Matrix m = new Matrix();
        m.postTranslate((viewWidth - imageWidth) / 2F, (viewHeight - imageHeight) / 2F);
        m.postScale(s, s, viewWidth / 2F, viewHeight / 2F);
        return m;
    }
}
