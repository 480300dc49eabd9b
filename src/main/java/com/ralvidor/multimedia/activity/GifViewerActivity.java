/*
 * Full-screen pager over a list of image file paths passed as the "gifPath" extra, opening at
 * "currentPosition". Tapping an image toggles a bar whose buttons delete the file, share it or
 * send it to the CropImage library. A crop result is copied back over the same path in a
 * background task, which then rebuilds the pager with caching off so the new pixels show. On
 * finish, RESULT_OK is set when files were deleted or edited. For users who are not activated, a
 * loaded interstitial is shown before the activity closes.
 */
package com.ralvidor.multimedia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quabetor.library.icons.ImageUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.ralvidor.multimedia.App;
import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.multimedia.util.ActivationUtils;
import com.ralvidor.multimedia.util.Dialogs;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.video.R;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GifViewerActivity extends Activity {
    private static final String TAG = GifViewerActivity.class.getSimpleName();

    private ViewPager viewPager;
    private View progressBar;
    private PhotoPagerAdapter adapter;
    private InterstitialAd interstitialAd;
    /**
     * Size of the list when first opened; finish compares it with the current size to detect
     * deletions, so opening 5 and leaving 4 gives RESULT_OK.
     */
    private int totalCount = 0;
    /**
     * Replaced in onCreate by the intent or saved-state list; that same object is handed to the
     * adapter.
     */
    private ArrayList<String> paths = new ArrayList<>();
    /**
     * Page to restore, or to overwrite after a crop; set from the pager before cropping and after
     * a delete.
     */
    private int currentPosition = 0;
    /**
     * Created once and reused; later calls only show it again if it is hidden.
     */
    private Dialog deleteDialog;

    /**
     * Set after a crop is saved, and also makes finish report RESULT_OK.
     */
    private boolean edited = false;


    private void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = Dialogs.showConfirmDialog(this,
                    getString(R.string.app_name_title),
                    getString(R.string.message_warning_delete_one_video),
                    new Dialogs.ConfirmListener() {
                        @Override
                        public void onCancel() {
                        }


                        @Override
                        public void onConfirm() {
                            // Read when the user confirms, so the reused dialog acts on the page
                            // being viewed. This local hides the field of the same name.
                            int currentPosition = viewPager.getCurrentItem();
                            File deletedFile = new File(paths.get(currentPosition));
                            deletedFile.delete();
                            // scan for file update
                            MediaFiles.scanMediaFile(GifViewerActivity.this, deletedFile.getAbsolutePath());
                            // Removing from paths also shrinks the adapter's list, since both hold
                            // the same object.
                            paths.remove(currentPosition);
                            adapter.notifyDataSetChanged();
                            if (paths.size() < 1) {
                                GifViewerActivity.this.finish();
                            } else {

                                // Clamps after deleting the last page: with 3 paths and index 2
                                // deleted, size becomes 2 and the position becomes 1. Otherwise
                                // the same index now shows the following file.
                                if (currentPosition >= paths.size()) {
                                    GifViewerActivity.this.currentPosition = paths.size() - 1;
                                } else {
                                    GifViewerActivity.this.currentPosition = currentPosition;
                                }

                                // Setting the adapter again rebuilds every page.
                                // notifyDataSetChanged alone would keep the existing pages,
                                // because PagerAdapter.getItemPosition defaults to
                                // POSITION_UNCHANGED.
                                viewPager.setAdapter(adapter);
                                viewPager.setCurrentItem(GifViewerActivity.this.currentPosition);
                            }
                        }
                    });
        } else if (!deleteDialog.isShowing()) {
            deleteDialog.show();
        }
    }


    /**
     * Skips empty paths and missing or zero-length files. The position is stored in the field
     * before the crop activity starts, so saveCroppedImage knows which path to overwrite.
     */
    private void cropCurrentImage() {
        int currentPosition = viewPager.getCurrentItem();
        String path = paths.get(currentPosition);
        if (path == null || path.length() < 1)
            return;

        File currentFile = new File(path);
        if (!currentFile.exists() || currentFile.length() <= 0) {
            return;
        }

        this.currentPosition = currentPosition;

        CropImage.activity(ImageUtils.getFileUri(this, currentFile))
                .start(this);
    }


    private void shareCurrentImage() {
        int currentPosition = viewPager.getCurrentItem();
        String path = paths.get(currentPosition);
        if (path == null || path.length() < 1)
            return;

        File currentFile = new File(path);
        if (currentFile.exists() && currentFile.length() > 0) {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, ImageUtils.getFileUri(this, currentFile));
            shareIntent.setType("image/*");

            try {
                startActivity(shareIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Static with a WeakReference, so the task holds no strong reference to the activity while it
     * runs. Each UI-thread step returns early if the activity is gone or finishing.
     */
    private static void saveCroppedImage(final WeakReference<GifViewerActivity> activityRef, final Uri imageUri) {

        new AsyncTask<Void, Void, Void>() {
            // Target path, taken on the UI thread in onPreExecute and then written in
            // doInBackground.
            String path;


            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Glide requires clearMemory on the main thread and clearDiskCache off it, which
                // is why the two calls are split between onPostExecute and doInBackground.
                Glide.get(App.getContext()).clearMemory();

                GifViewerActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // A new adapter with cacheEnabled false makes Glide read the file again, since the
                // path is unchanged but its contents are not.
                activity.adapter = new PhotoPagerAdapter(activity, false);
                activity.adapter.setPaths(activity.paths);
                activity.viewPager.setAdapter(activity.adapter);
                activity.viewPager.setCurrentItem(activity.currentPosition);
                activity.progressBar.setVisibility(View.GONE);
                activity.edited = true;
            }


            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Overwrites the file at path with the cropped image. Any failure is logged,
                    // and the pager is rebuilt anyway.
                    ImageUtils.copyUriToFile(App.getContext(), imageUri, path);
                    Glide.get(App.getContext()).clearDiskCache();
                    // scan for file update
                    MediaFiles.scanMediaFile(App.getContext(), path);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return null;
            }


            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                GifViewerActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                activity.progressBar.setVisibility(View.VISIBLE);

                path = activity.paths.get(activity.currentPosition);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void finish() {
        if (totalCount > paths.size() || edited) {
            // The result Intent carries no extras; RESULT_OK alone tells the caller that files
            // changed.
            Intent data = new Intent();
            setResult(RESULT_OK, data);
        }

        // While an ad is shown, closing waits for the ad's onAdClosed. Otherwise the activity
        // finishes right away, including when the ad failed to load.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            super.finish();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent bundle) {

        // crop activity request
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Read before the result code is checked, since both the success branch and the error
            // branch need it.
            CropImage.ActivityResult result = CropImage.getActivityResult(bundle);

            WeakReference<GifViewerActivity> activityRef = new WeakReference<GifViewerActivity>(this);
            if (resultCode == RESULT_OK) {

                Uri resultUri = result.getUri();

                if (resultUri != null) {
                    saveCroppedImage(activityRef, resultUri);
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Logger.logError(TAG, "onActivityResult, crop error: " + error);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, which would otherwise throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_view_gif);

        // Intent values are read first and overwritten by saved state after a recreation, so the
        // user's page, the list and the edit flag survive rotation.
        currentPosition = getIntent().getIntExtra("currentPosition", 0);
        paths = getIntent().getStringArrayListExtra("gifPath");
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("mCurrentPosition");
            paths = savedInstanceState.getStringArrayList("mPaths");
            edited = savedInstanceState.getBoolean("mIsEdited");
        }

        viewPager = findViewById(R.id.view_pager);
        progressBar = findViewById(R.id.progressBar);

        // With a null or empty list no adapter is set and the pager stays empty.
        if (paths != null && paths.size() > 0) {
            // Kept across a recreation, so deletions made before it still give RESULT_OK.
            totalCount = savedInstanceState != null ? savedInstanceState.getInt("mTotalCount") : paths.size();

            // Caching is on for the first load; only the adapter built after a crop turns it off.
            adapter = new PhotoPagerAdapter(this, true);
            adapter.setPaths(paths);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(currentPosition);
        }

        // Ads are set up only for users who are not activated. Any failure is logged, and finish
        // then falls back to a plain close because no ad is loaded.
        if (!ActivationUtils.isActivated(this)) {
            try {
                MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Calls Activity.finish directly, skipping this class's override so the ad
                        // is not checked or shown again.
                        GifViewerActivity.super.finish();
                    }


                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Logger.logError(TAG, "Admob onAdFailedToLoad, error=" + errorCode);
                    }
                });

                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                        .build();

                interstitialAd.loadAd(adRequest);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the pager's live page rather than the currentPosition field, which is not updated
        // on swipes.
        outState.putInt("mCurrentPosition", viewPager.getCurrentItem());
        outState.putStringArrayList("mPaths", paths);
        outState.putBoolean("mIsEdited", edited);
        outState.putInt("mTotalCount", totalCount);
    }


    // ------------------------------------- Classes --------------------------------------------------

    private static class PhotoPagerAdapter extends PagerAdapter {
        /**
         * Holds whatever list setPaths receives, by reference.
         */
        private List<String> paths = new ArrayList<>();
        GifViewerActivity activity;
        /**
         * When false, Glide skips both its memory and disk caches for every page.
         */
        boolean cacheEnabled = false;


        PhotoPagerAdapter(GifViewerActivity activity, boolean cacheEnabled) {
            this.activity = activity;
            this.cacheEnabled = cacheEnabled;
        }


        void setPaths(List<String> paths) {
            this.paths = paths;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }


        @Override
        public int getCount() {
            return paths.size();
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page inflates its own view and listeners. The buttons act on the pager's
            // current item, not on this position.
            View convertView = activity.getLayoutInflater().inflate(R.layout.view_photo, null);

            final View actionLayout = convertView.findViewById(R.id.actionLayout);
            final ImageView photoView = convertView.findViewById(R.id.imageView);
            View deleteButton = convertView.findViewById(R.id.deleteButton);
            View shareButton = convertView.findViewById(R.id.shareButton);
            View editButton = convertView.findViewById(R.id.editButton);

            // The inflated view is the page key: instantiateItem returns it, isViewFromObject
            // matches it by identity and destroyItem removes it.
            container.addView(convertView, 0);

            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the action bar between visible and gone.
                    actionLayout.setVisibility(actionLayout.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showDeleteDialog();
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.shareCurrentImage();
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.cropCurrentImage();
                }
            });

            RequestBuilder<Drawable> glideRequest;
            // Both branches load the same path. Only the uncached branch adds
            // DiskCacheStrategy.NONE and skipMemoryCache(true).
            if (cacheEnabled) {
                glideRequest = Glide.with(activity).load(paths.get(position));
            } else {
                glideRequest = Glide.with(activity).load(paths.get(position));
                glideRequest.diskCacheStrategy(DiskCacheStrategy.NONE);
                glideRequest.skipMemoryCache(true);
            }

            glideRequest.into(photoView);
            return convertView;
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
