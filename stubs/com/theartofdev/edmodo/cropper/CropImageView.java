/* Stand-in for Android-Image-Cropper (not served here): only the crop result type the app reads. */
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

/**
 * A plain class here; the real CropImageView is a view widget.
 */
public class CropImageView {

    /** A crop's outcome: the cropped image's Uri, or the error that stopped it. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** The cropped image. */
        public Uri getUri() {
            return uri;
        }

        /** What went wrong, or null. */
        public Exception getError() {
            return error;
        }
    }
}
