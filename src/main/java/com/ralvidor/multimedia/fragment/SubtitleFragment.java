/*
 * Lets the user attach timed captions to a video and mux them into a new file. Tapping the video
 * surface pauses playback, stores the position and opens a text dialog; a submitted text becomes a
 * Subtitle starting there and lasting the chosen number of seconds. A scheduled task keeps the
 * seek bar and clock in step with playback, and onPause, onResume and the saved bundle carry
 * position, play state and subtitles across pauses and recreation. Saving sorts and thins the
 * subtitles in the background, writes an SRT file, muxes it with the source and reports the
 * outcome.
 */
package com.ralvidor.multimedia.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;
import com.ralvidor.multimedia.parcelable.Subtitle;
import com.ralvidor.multimedia.util.Dialogs;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.multimedia.util.TimeFormatter;
import com.ralvidor.video.R;
import com.ralvidor.videotrimmer.util.VideoCutter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SubtitleFragment extends BaseFragment {

    /**
     * One thread that drives the 200 ms position polling scheduled in onPrepared. Made with each
     * view, since onDestroyView shuts it down.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Handle of the current polling task, kept so a later preparation can cancel it before
     * scheduling its own.
     */
    private ScheduledFuture<?> polling;

    private String filePath;
    /**
     * Subtitles added so far, in insertion order until saving sorts them in place; restored from
     * and written to the instance-state bundle.
     */
    private ArrayList<Subtitle> subtitles;

    private VideoView videoView;
    private TextView currentTimeText, totalTimeText;
    private SeekBar seekBar;
    private View playIcon;

    /**
     * Video length in milliseconds, -1 until the first dialog submit reads it from the VideoView;
     * saving uses it to pad the track to the end.
     */
    private long durationMs = -1;
    /**
     * Defaults to playing, so a fresh fragment starts the video on resume; onPause overwrites it
     * with the real state.
     */
    private boolean isPlaying = true;
    private int playingPosition = 0;
    /**
     * Position captured when the surface is tapped, reset to -1 after a subtitle is added so a
     * second submit without a new tap adds nothing.
     */
    private int pausedPosition;
    private Dialog inputDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The path is used both for playback and as the source file when saving.
        this.filePath = getArguments().getString("filePath");
        // The keys read here are the ones onSaveInstanceState writes, so a recreated fragment
        // keeps its subtitles and playback point.
        if (savedInstanceState != null) {
            subtitles = savedInstanceState.getParcelableArrayList("mSubtitles");
            playingPosition = savedInstanceState.getInt("mPlayingPosition");
            isPlaying = savedInstanceState.getBoolean("mIsPlaying");
        }
        if (subtitles == null) {
            subtitles = new ArrayList<>();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.subtitle, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_subtitle, container, false);
        // A fresh scheduler per view, paired with the shutdown in onDestroyView.
        scheduler = Executors.newScheduledThreadPool(1);

        videoView = v.findViewById(R.id.video_view);
        seekBar = v.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds, since onPrepared sets the bar's max to the duration
                // in ms, so it goes to seekTo unchanged.
                videoView.seekTo(seekBar.getProgress());
            }
        });

        totalTimeText = v.findViewById(R.id.totalTime);
        currentTimeText = v.findViewById(R.id.currentTime);
        playIcon = v.findViewById(R.id.icon_video_play);

        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playIcon.setVisibility(View.GONE);
                if (!videoView.isPlaying()) {
                    videoView.start();
                }
            }
        });
        v.findViewById(R.id.layout_surface_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playIcon.setVisibility(View.VISIBLE);
                if (videoView.isPlaying()) {
                    videoView.pause();
                }

                // Read after pausing so the stored position is where the video stopped; the dialog
                // submit uses it as the subtitle start.
                pausedPosition = videoView.getCurrentPosition();
                if (!inputDialog.isShowing()) {
                    inputDialog.show();
                }
            }
        });

        // Built once per view and reused; the surface click only shows it when it is not already
        // showing.
        inputDialog = Dialogs.showSubtitleDialog(activity, new Dialogs.SubtitleListener() {
            @Override
            public void onSubmit(String text, int duration) {
                // Empty text is ignored, as is a pause at position 0 or a repeat submit (position
                // -1). Example: paused at 5000 ms with duration 3 gives a subtitle from 5000 to
                // 8000 ms.
                if (text != null && text.length() > 0 && pausedPosition > 0) {
                    subtitles.add(new Subtitle(pausedPosition, pausedPosition + duration * 1000, text));

                    pausedPosition = -1;
                }
                if (!videoView.isPlaying()) {
                    videoView.start();
                }
                playIcon.setVisibility(View.GONE);
                // Read only on the first submit, while the value is still below 1; later submits
                // keep it.
                if (durationMs < 1) {
                    durationMs = videoView.getDuration();
                }
            }

            @Override
            public void onCancel() {
                if (!videoView.isPlaying()) {
                    videoView.start();
                }
                playIcon.setVisibility(View.GONE);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                final int length = mediaPlayer.getDuration();
                // Duration arrives in milliseconds; e.g. 95000 ms is shown as 95 seconds and
                // becomes the bar's max of 95000.
                totalTimeText.setText(TimeFormatter.formatSeconds(length / 1000));
                seekBar.setMax(length);

                // Polls every 200 ms from the scheduler thread and hops to the UI thread, because
                // the views may only be touched there. Each preparation (resume() prepares again)
                // replaces the polling of the one before.
                if (polling != null) {
                    polling.cancel(false);
                }
                polling = scheduler.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int position = videoView.getCurrentPosition();
                                seekBar.setProgress(position);
                                currentTimeText.setText(TimeFormatter.formatSeconds(position / 1000));
                            }
                        });
                    }
                }, 0, 200, TimeUnit.MILLISECONDS);
            }
        });

        // Playback starts right away only when a path was given; otherwise the play icon stays
        // visible.
        if (filePath != null && filePath.length() > 0) {
            playIcon.setVisibility(View.GONE);
            Uri uri = MediaFiles.getShareUri(getActivity(), new File(filePath));
            videoView.setVideoURI(uri);
            videoView.start();
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // Shutting down also cancels the periodic polling under the default
        // ScheduledThreadPoolExecutor policy, so no more updates are posted for the old views.
        scheduler.shutdown();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            saveSubtitledVideo();
        }
        // Consumes every menu item, not only the save action.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (videoView != null) {
            // Stored before pausing so onResume and the saved bundle know where playback was and
            // whether it was running.
            playingPosition = videoView.getCurrentPosition();
            isPlaying = videoView.isPlaying();

            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (videoView != null) {
            // The start, seek and optional pause that follow restore the remembered state; a
            // position of 0 skips the seek.
            videoView.resume();
            if (isPlaying) {
                videoView.start();
            }
            if (playingPosition > 0) {
                videoView.seekTo(playingPosition);
            }
            if (!isPlaying) {
                videoView.pause();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("mSubtitles", subtitles);
        outState.putBoolean("mIsPlaying", isPlaying);
        outState.putInt("mPlayingPosition", playingPosition);
    }

    private void saveSubtitledVideo() {
        new AsyncTask<Void, Void, String>() {
            Dialog progressDialog;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    if (subtitles != null && subtitles.size() > 0) {
                        // Orders by start time so the overlap filter below only needs to compare
                        // with the last kept entry.
                        Collections.sort(subtitles, new Comparator<Subtitle>() {
                            @Override
                            public int compare(Subtitle s1, Subtitle s2) {
                                return (int) (s1.getFrom() - s2.getFrom());
                            }
                        });

                        // Keeps a subtitle only if it starts after the last kept one ends.
                        // Example: 1000-4000, 3000-5000, 4500-6000 keeps the first and third,
                        // since 3000 is not after 4000 but 4500 is.
                        List<Subtitle> subtitleList = new ArrayList<>();
                        subtitleList.add(subtitles.get(0));
                        Subtitle subtitle;
                        for (int i = 1, size = subtitles.size(); i < size; i++) {
                            subtitle = subtitles.get(i);
                            if (subtitle.getFrom() > subtitleList.get(subtitleList.size() - 1).getTo()) {
                                subtitleList.add(subtitle);
                            }
                        }

                        // Appends a blank subtitle from just after the last one to past the video
                        // end. Example: last ends at 8000 ms in a 20000 ms video, so a blank runs
                        // 8001 to 20002; with durationMs still -1 nothing is added.
                        if (subtitleList.size() > 0) {
                            subtitle = subtitleList.get(subtitleList.size() - 1);
                            if (subtitle.getTo() < durationMs - 1) {
                                subtitleList.add(new Subtitle(subtitle.getTo() + 1, durationMs + 2, " "));
                            }
                        }

                        TextTrackImpl track = new TextTrackImpl();
                        track.getTrackMetaData().setLanguage(Locale.getDefault().getISO3Language());
                        track.getSubs().addAll(subtitleList);

                        // The SRT file only serves as input to muxing and is deleted once muxing
                        // ends, whether it succeeded or not.
                        File srtFile = MediaFiles.writeSrtFile(subtitleList);
                        try {
                            // The muxed file's path is the task's result; an empty subtitle list
                            // or any exception or error yields null instead.
                            return VideoCutter.addSubtitles(new File(filePath), srtFile).getAbsolutePath();
                        } finally {
                            srtFile.delete();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } catch (Error error) {
                    error.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // If the fragment is no longer active the result is dropped without scanning or a
                // toast.
                if (!isActive()) {
                    return;
                }
                try {
                    // Registers the new file with the media store before dismissing the progress
                    // dialog; a failure here is only logged.
                    MediaFiles.scanMediaFile(getActivity(), s);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // A null or empty path from doInBackground means saving failed.
                if (s != null && s.length() > 0) {
                    Toast.makeText(activity.getApplicationContext(), getString(R.string.repair_status_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), getString(R.string.repair_status_failed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    // Runs on the UI thread before doInBackground, so the dialog is up while
                    // muxing runs.
                    progressDialog = ProgressDialog.show(activity,
                            getString(R.string.app_name_title),
                            getString(R.string.progress_dialog_add_audio_content));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
