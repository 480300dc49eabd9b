/*
 * Shows a just-recorded video, taken from the videoPath extra, as a thumbnail with buttons to
 * play, share, delete, edit or close it; a missing or empty path finishes the activity at once.
 * Each button performs its action and then finishes, so this screen does not stay behind the
 * player, the editor or the share chooser.
 */
package com.ralvidor.multimedia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quabetor.library.icons.ImageUtils;
import com.ralvidor.multimedia.util.ActivationUtils;
import com.ralvidor.video.R;

import java.io.File;

public class ShowRecordedVideoActivity extends BaseFragmentActivity {

    private ViewGroup adsContainer;

    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_recordedvideo_withads);
        adsContainer = this.findViewById(R.id.adsLayout);

        videoPath = getIntent().getStringExtra("videoPath");
        if (videoPath != null && videoPath.length() > 0) {
            // Activation is checked only when there is a video to show.
            ActivationUtils.checkActivation(this);

            ImageView thumbnail = this.findViewById(R.id.imageview_show_recordedvideo);
            // Glide loads a frame of the video at this path into the thumbnail view.
            Glide.with(this)
                    .load(videoPath)
                    .into(thumbnail);

            this.findViewById(R.id.btn_watch_video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ShowRecordedVideoActivity.this, VideoPlayerActivity.class);
                    // The player is given the key videoPath, while the editor below reads
                    // filePath; the two keys differ by target.
                    i.putExtra("videoPath", videoPath);
                    startActivity(i);
                    finish();
                }
            });
            this.findViewById(R.id.btn_share_recordedvideo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        // ImageUtils turns the file into a shareable URI; the wildcard type lets
                        // any app that accepts a stream appear in the chooser.
                        share.putExtra(Intent.EXTRA_STREAM, ImageUtils.getFileUri(ShowRecordedVideoActivity.this, new File(videoPath)));
                        share.setType("*/*");

                        startActivity(Intent.createChooser(share, ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Finishes even if building the share intent threw, in which case nothing was
                    // shared.
                    finish();
                }
            });
            this.findViewById(R.id.btn_delete_recordedvideo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result of delete is not checked, so the screen closes whether or not the
                    // file was removed.
                    new File(videoPath).delete();
                    finish();
                }
            });
            this.findViewById(R.id.btn_edit_recordedvideo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ShowRecordedVideoActivity.this, EditVideoActivity.class);
                    i.putExtra("filePath", videoPath);
                    startActivity(i);
                    finish();
                }
            });
            this.findViewById(R.id.btn_close_recordedvideo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        }
        else {
            finish();
        }
    }
}
