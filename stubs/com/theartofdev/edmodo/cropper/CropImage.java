/* Stand-in for Android-Image-Cropper (not served here), under the names the app calls: its crop
   screen, CropImageActivity, shows the image and returns the whole of it as the crop, or cancels. */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class CropImage {
    static final int REQUEST_CODE = 203;
    static final int RESULT_ERROR_CODE = 204;
    static final String EXTRA_ERROR = "cropError";

    /** A crop request for the image at uri. */
    public static ActivityBuilder a(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop screen's answer, or null when it gave none (cancelled). */
    public static CropImageView.b_2 b(Intent data) {
        if (data == null) {
            return null;
        }
        return new CropImageView.b_2(data.getData(), (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static class ActivityBuilder {
        private final Uri source;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** Opens the crop screen; its answer comes to activity's onActivityResult with request 203. */
        public void c(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class).setData(source)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
