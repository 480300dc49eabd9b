/*
 * Hosts the video editing tools for one file, whose path arrives as the "filePath" intent extra.
 * Some menu views swap a tool fragment into frame_container, passing it the same path and
 * retitling the bar. Others open a system file picker. Picker results come back through
 * onActivityResult, keyed by request code 100 for merging and 101 for replacing audio; there the
 * chosen Uri is resolved to a file path and handed to a background task. Each task writes a new
 * file from MediaFiles.createRecordFile, asks the media scanner to index it and reports the
 * outcome in a toast.
 */
package com.ralvidor.multimedia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.ralvidor.multimedia.fragment.CutMiddleFragment;
import com.ralvidor.multimedia.fragment.FrameExtractorFragment;
import com.ralvidor.multimedia.fragment.GifConvertFragment;
import com.ralvidor.multimedia.fragment.SubtitleFragment;
import com.ralvidor.multimedia.fragment.TrimVideoFragment;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.video.R;
import com.ralvidor.videotrimmer.util.VideoCutter;
import com.ralvidor.videotrimmer.util.VideoEditor;

import java.io.File;

public class EditVideoActivity extends BaseFragmentActivity {
    private View menuTrim, menuGif, menuDelete, menuExtractFrame;
    /**
     * Source video path, read once in onCreate; every tool fragment and both background tasks use
     * it.
     */
    private String filePath;


    /**
     * Combines the current video (first argument) with the picked one (second argument) into a
     * fresh output file, off the UI thread.
     */
    private void mergeVideos(final String mergePath) {

        // onPreExecute shows a progress dialog on the UI thread, doInBackground does the file
        // work, and onPostExecute dismisses the dialog and reports the result.
        // THREAD_POOL_EXECUTOR lets the task overlap other AsyncTasks instead of waiting on the
        // default serial queue.
        new AsyncTask<Void, Void, String>() {
            Dialog progressDialog;

            @Override
            protected String doInBackground(Void... voids) {
                // Any exception here ends in a null result, which onPostExecute reports as
                // failure.
                try {
                    File newFile = MediaFiles.createRecordFile();
                    VideoEditor.mergeVideos(new File(filePath), new File(mergePath), newFile);
                    return newFile.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }


            @Override
            protected void onPostExecute(String path) {
                super.onPostExecute(path);

                try {
                    // scan for file update
                    MediaFiles.scanMediaFile(EditVideoActivity.this, path);

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Success means a non-empty path came back; a merge that threw returns null and
                // shows the failed message.
                boolean success = (path != null && path.length() > 0);
                Toast.makeText(EditVideoActivity.this,
                        success ? getString(R.string.repair_status_success) : getString(R.string.repair_status_failed),
                        Toast.LENGTH_SHORT).show();
            }


            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                try {
                    // If creating the dialog fails, the failure is only logged, which is why the
                    // dismiss step checks for null.
                    progressDialog = ProgressDialog.show(EditVideoActivity.this,
                            getString(R.string.app_name_title),
                            getString(R.string.progressdialog_msg_cut_video_merge_videos));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Same task shape as mergeVideos, but VideoCutter.replaceAudio combines the current video with
     * the picked audio file. The reported path is that of the File it returns, not newFile
     * directly.
     */
    private void replaceAudio(final String audioPath) {

        new AsyncTask<Void, Void, String>() {
            Dialog progressDialog;

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    File newFile = MediaFiles.createRecordFile();
                    File resultFile = VideoCutter.replaceAudio(new File(filePath), new File(audioPath), newFile);
                    return resultFile.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }


            @Override
            protected void onPostExecute(String path) {
                super.onPostExecute(path);

                try {
                    // scan for file update
                    MediaFiles.scanMediaFile(EditVideoActivity.this, path);

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                boolean success = (path != null && path.length() > 0);
                Toast.makeText(EditVideoActivity.this,
                        success ? getString(R.string.repair_status_success) : getString(R.string.repair_status_failed),
                        Toast.LENGTH_SHORT).show();
            }


            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                try {
                    // Uses the same progress message as merging.
                    progressDialog = ProgressDialog.show(EditVideoActivity.this,
                            getString(R.string.app_name_title),
                            getString(R.string.progressdialog_msg_cut_video_merge_videos));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Every show*Fragment method follows one pattern. A new fragment gets filePath in its
     * arguments and replaces whatever tool is in frame_container, then the action bar title
     * changes. None of these transactions is added to the back stack.
     */
    private void showCutMiddleFragment() {
        Bundle args = new Bundle();
        args.putString("filePath", filePath);
        Fragment fragment = new CutMiddleFragment();
        fragment.setArguments(args);

        // replace removes the current tool fragment, so only one tool is attached at a time.
        getFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment)
                .commit();
        setTitle(getString(R.string.title_action_bar_cut_middle));
    }


    private void showExtractFramesFragment() {
        Bundle args = new Bundle();
        args.putString("filePath", filePath);
        Fragment fragment = new FrameExtractorFragment();
        fragment.setArguments(args);

        getFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment)
                .commit();
        setTitle(getString(R.string.edit_menu_extract_frames));
    }


    private void showConvertToGifFragment() {
        Bundle args = new Bundle();
        args.putString("filePath", filePath);
        Fragment fragment = new GifConvertFragment();
        fragment.setArguments(args);

        getFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment)
                .commit();
        setTitle(getString(R.string.title_action_bar_convert_to_gif));
    }


    private void showSubtitleFragment() {
        final Bundle args = new Bundle();
        args.putString("filePath", filePath);
        Fragment fragment = new SubtitleFragment();
        fragment.setArguments(args);

        getFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment)
                .commit();
        setTitle(getString(R.string.subtitle));
    }


    private void showTrimFragment() {
        Bundle args = new Bundle();
        args.putString("filePath", filePath);
        Fragment fragment = new TrimVideoFragment();
        fragment.setArguments(args);

        getFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment)
                .commit();
        setTitle(getString(R.string.text_menu_trim));
    }


    /**
     * Puts titles into the support action bar in upper case, so "Trim" becomes "TRIM". A null
     * title or a missing action bar leaves the title unchanged.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (title != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title.toString().toUpperCase());
        }
    }


    /**
     * Findviewbyid results are used without null checks, so each of these IDs must exist in
     * activity_edit_video.
     */
    private void initMenuButtons() {

        // trim
        menuTrim = findViewById(R.id.layout_menu_trim);
        menuTrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTrimFragment();
            }
        });

        // delete
        menuDelete = findViewById(R.id.layout_menu_delete);
        menuDelete.setOnClickListener((view) -> onDeleteMenuClick(view));

        // to gif
        menuGif = findViewById(R.id.layout_menu_gif);
        menuGif.setOnClickListener((view) -> onGifMenuClick(view));

        // extract frames
        menuExtractFrame = findViewById(R.id.layout_menu_extract_frame);
        menuExtractFrame.setOnClickListener((view) -> onExtractFrameMenuClick(view));

        // merge video
        View mergeVideoMenu = findViewById(R.id.layout_menu_merge);
        mergeVideoMenu.setOnClickListener((view) -> onMergeMenuClick(view));

        // add subtitles
        View addTextMenu = findViewById(R.id.layout_menu_addtext);
        addTextMenu.setOnClickListener((view) -> onAddTextMenuClick(view));

        // replace audio track
        View replaceAudioMenu = findViewById(R.id.layout_menu_replace_audio);
        replaceAudioMenu.setOnClickListener((view) -> onReplaceAudioMenuClick(view));
    }


    private void onDeleteMenuClick(View v) {
        showCutMiddleFragment();
    }


    private void onGifMenuClick(View v) {
        showConvertToGifFragment();
    }


    private void onExtractFrameMenuClick(View v) {
        showExtractFramesFragment();
    }


    /**
     * Request code 100 marks a video pick for merging; onActivityResult matches on the same
     * literal.
     */
    private void onMergeMenuClick(View v) {
        pickVideo(100);
    }


    private void onAddTextMenuClick(View v) {
        showSubtitleFragment();
    }


    /**
     * Request code 101 marks an audio pick for replacing the sound track.
     */
    private void onReplaceAudioMenuClick(View v) {
        pickAudio(101);
    }


    /**
     * setType gives a primary type, and EXTRA_MIME_TYPES widens the filter to the four listed
     * types. Any failure, such as no app handling the intent, is only logged.
     */
    private void pickAudio(int requestCode) {
        try {
            Intent intent;
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("audio/mp4");
            String[] mimeTypes = {"audio/mp4", "audio/mpeg", "audio/mp3", "video/3gpp"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            startActivityForResult(intent, requestCode);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    private void pickVideo(int requestCode) {

        try {
            Intent intent;
            // ACTION_OPEN_DOCUMENT and EXTRA_MIME_TYPES exist only from API 19, so older devices
            // fall back to ACTION_GET_CONTENT filtered by type alone.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/mp4");
            } else {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/mp4");
                final String[] mimeTypes = {"video/mp4"};
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }

            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            // Unlike pickAudio, a failure here is also shown to the user as a toast with the
            // exception message.
            e.printStackTrace();
            final String error = e.getMessage();
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Both branches need RESULT_OK, a non-null Uri and a non-empty resolved path; a cancelled pick
     * or an unresolvable Uri does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // merge videos
        if (requestCode == 100) {

            if (resultCode == Activity.RESULT_OK && data != null) {

                Uri targetUri = data.getData();
                if (targetUri != null) {
                    // The editing helpers take File objects, so the content Uri is turned back
                    // into a filesystem path first.
                    String path = MediaFiles.resolveFilePath(this, targetUri);
                    if (path != null && path.length() > 0) {
                        mergeVideos(path);
                    }
                }
            }
        } else if (requestCode == 101) {

            if (resultCode == RESULT_OK && data != null) {

                Uri targetUri = data.getData();
                if (targetUri != null) {
                    String path = MediaFiles.resolveFilePath(this, targetUri);
                    if (path != null && path.length() > 0) {
                        replaceAudio(path);
                    }
                }
            }
        }
    }


    /**
     * setContentView must come before the view lookups below, and setSupportActionBar before
     * getSupportActionBar, which is why the action bar is not null-checked here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video);

        // Setup custom action bar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // This first title matches the trim tool; showTrimFragment at the end of onCreate sets it
        // again through setTitle.
        getSupportActionBar().setTitle(getString(R.string.button_trim_text).toUpperCase());

        // Null if the extra is absent; the fragments and tasks receive the value as is.
        filePath = getIntent().getStringExtra("filePath");

        initMenuButtons();
        // Trim is the tool shown when the screen opens.
        showTrimFragment();
    }

}
