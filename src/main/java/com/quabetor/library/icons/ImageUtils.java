package com.quabetor.library.icons;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * Set once when the class loads, from the external storage root plus three fixed path
     * segments.
     */
    public static final String baseDirectory;

    static {
        baseDirectory = (Environment.getExternalStorageDirectory().toString() + "/Android/data/Film")
                .concat("/Temp")
                .concat("/files");
    }


    public static void copyUriToFile(Context context, Uri uri, String to) throws IOException {

        if(uri == null){
            throw new IOException("Uri is null");
        }

        // The resolver can return null instead of throwing, so that case also ends in an
        // IOException, as do a missing source and a failed write.
        InputStream inputSteam = context.getContentResolver().openInputStream(uri);

        if(inputSteam == null){
            // this is not a file path, don't copy
            throw new IOException("Given URI is not a file path");
        }

        OutputStream output = null;
        try {
            output = new FileOutputStream(to);

            byte [] data = new byte[4096];

            int len;
            // read returns -1 at the end of the stream and does not return 0 with this non-empty
            // buffer, so the loop copies up to 4096 bytes at a time until the data runs out.
            while((len = inputSteam.read(data)) > 0){
                output.write(data, 0, len);
            }

            output.flush();
        } finally {
            // Both streams are closed also when the copy fails part way.
            if (output != null) output.close();
            inputSteam.close();
        }
    }

    public static File getImageDirectory(Context context) {
        return getStorageDirectory(context, "images");
    }

    private static File getStorageDirectory(Context context, String subdirectory) {

        File file;
        // When external storage is unmounted or read-only, this falls back to a private folder in
        // the app's data directory, which getDir creates if it is absent.
        if (!isExternalStorageMounted() || isExternalStorageReadOnly()) {
            ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
            file = cw.getDir(subdirectory, Context.MODE_PRIVATE);
        } else {
            String sharedFolder = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Android/data/RarZip7ZipTar/";
            file = new File(sharedFolder + subdirectory);
            if (file.exists()) {
                return file;
            }
        }

        // Creates the shared folder and any missing parents; in the private-folder branch getDir
        // has already created it, so this call has nothing to add.
        file.mkdirs();
        return file;
    }

    public static Uri getFileUri(Context context, File file) {
        Uri uri = null;
        if (file != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }

        }

        return uri;
    }

    public static String saveBitmap(Context context, Bitmap bitmap, String fileName) {

        // A file with the same name already in the image folder is overwritten.
        File imageFile = new File(getImageDirectory(context),  fileName);
        try {

            FileOutputStream fos = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality value 100 has no effect. It returns the path on
            // success and null if the file cannot be opened or closed.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            return imageFile.getAbsolutePath();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void loadInto(Context context, ImageView imageView, String url) {

        // Null and one-character strings clear the view, so it does not keep showing an image from
        // a recycled row.
        if (url != null && url.length() > 1) {

            RequestBuilder<Drawable> builder;

            // Glide fetches remote addresses itself, and DiskCacheStrategy.DATA stores the
            // downloaded bytes on disk rather than the decoded result.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                builder = Glide.with(context).load(url);
                builder.diskCacheStrategy(DiskCacheStrategy.DATA);
            } else if (url.startsWith("drawable://")) {
                try {
                    // Expects the format produced by drawableUri. A value that is not a number is
                    // printed and the view is cleared.
                    String resIdText = url.substring("drawable://".length());
                    int resId = Integer.parseInt(resIdText);
                    builder = Glide.with(context).load(resId);
                    builder.into(imageView);

                    return;

                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                Glide.with(context).clear(imageView);

                return;

            } else if (url.startsWith("assets://")) {

                String assetPath = url.substring("assets://".length());
                builder = Glide.with(context).load(Uri.parse("file:///android_asset/" + assetPath));

            } else {
                // Any string without a known prefix is treated as a local file path.
                builder = Glide.with(context).load(new File(url));
            }

            builder.into(imageView);
        } else {
            Glide.with(context).clear(imageView);
        }
    }

    public static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    public static boolean isExternalStorageReadOnly() {
        String storageState = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
    }

    public static String drawableUri(int resId) {
        return "drawable://" + resId;
    }
}
