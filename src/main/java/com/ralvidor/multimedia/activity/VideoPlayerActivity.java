/*
 * Plays the path from the "videoPath" extra in a VideoView, attaches the platform MediaController
 * for play, pause and seeking, and starts playback as soon as the activity is created.
 */
package com.ralvidor.multimedia.activity;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ralvidor.video.R;

/**
 * Plays the file at the String extra "videoPath" with the standard playback controls.
 */
public class VideoPlayerActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        VideoView videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
        videoView.start();
    }
}
