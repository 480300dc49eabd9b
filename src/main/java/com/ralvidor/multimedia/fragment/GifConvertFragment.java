/*
 * Plays a video on a TextureView with a MediaController and, from a menu action, records a clip
 * starting at the current playback position into an animated GIF. Seek bars set frame rate, output
 * width (height follows the video's aspect ratio), loop count and clip length, and they are locked
 * while a conversion runs. The frameGrabber runnable snapshots the TextureView every 1000 / fps ms
 * while the player plays. It keeps each bitmap in frames and queues an AsyncTask that feeds it to
 * the shared AnimatedGifEncoder, and these tasks run one at a time in queue order. The last task
 * finishes the encoder, recycles the bitmaps, scans the file and restores the menu and controls.
 */
package com.ralvidor.multimedia.fragment;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.video.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Besides the texture and player callbacks, the fragment acts as the MediaController's player
 * control, passing pause, seek, start and position queries to mediaPlayer and giving defaults
 * while it is null.
 */
public class GifConvertFragment extends BaseFragment
        implements TextureView.SurfaceTextureListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaController.MediaPlayerControl {
    private static final String TAG = GifConvertFragment.class.getSimpleName();

    // Display
    private FrameLayout frameContainer;
    private TextureView textureView;
    private Surface videoSurface;
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    private String filePath;
    private MenuItem trimItem, showProgressItem;
    private int videoWidth, videoHeight;
    // GIF
    private AnimatedGifEncoder gifEncoder;
    /**
     * The default of 3 matches fpsSeekBar's initial progress of 1, because the listener maps
     * progress to 2 + progress.
     */
    private int fps = 3;
    private int gifWidth = 320;
    /**
     * onCreateView recomputes both sizes from the video's aspect ratio before the user can start a
     * conversion.
     */
    private int gifHeight = 320;  // will guess through file meta if possible
    /**
     * Holds loopSeekBar progress minus one, so it ranges from -1 upward; 0 is labelled as looping
     * forever.
     */
    private int loopCount = 0;
    private MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
    private Handler handler = new Handler();
    /**
     * Bitmaps are added on the UI thread by frameGrabber and are recycled and cleared in the
     * background by the finishing task, so each one stays alive until the GIF is finished.
     */
    private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
    /**
     * True from startGifConversion until the finishing task's onPostExecute; while it is set,
     * tapping the video does not toggle the controller.
     */
    private boolean converting = false;
    /**
     * Both are playback positions in milliseconds; frames are grabbed only while the position is
     * below endPosition.
     */
    private int startPosition = 0, endPosition = 0;
    /**
     * Equals 3 + durationSeekBar progress, so a clip is at least three seconds long unless the
     * video ends sooner.
     */
    private int durationSeconds = 3;
    private String outputPath;

    // Settings
    private SeekBar fpsSeekBar;
    private TextView fpsValue;
    private SeekBar sizeSeekBar;
    private TextView sizeValue;
    private SeekBar loopSeekBar;
    private TextView loopValue;
    private SeekBar durationSeekBar;
    private TextView durationValue;

    /**
     * The head of this list is the task currently running; every later entry waits to be started
     * by the one before it.
     */
    private ArrayList<AsyncTask<Void, Void, Void>> tasks = new ArrayList<>();

    /**
     * Builds the task and appends it to tasks but does not start it; the caller starts it only
     * when it is the sole queued task.
     */
    private AsyncTask<Void, Void, Void> createFrameTask(final Bitmap frame, final boolean finish) {
        Logger.logError(TAG, "createAddingFrameToGifTask, finish=" + finish);
        // Each task optionally passes one frame to gifEncoder.addFrame; the finishing task then
        // calls gifEncoder.finish and recycles every grabbed bitmap. Only one task runs at a
        // time: the next one is started from onPostExecute.
        AsyncTask task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (frame != null) {
                    try {
                        gifEncoder.addFrame(frame);
                        Logger.logError(TAG, "createAddingFrameToGifTask, added frame");
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.logError(TAG, "createAddingFrameToGifTask, frame is null ???");
                }
                try {
                    if (finish) {
                        gifEncoder.finish();
                        Logger.logError(TAG, "Gif encoder finished!");
                        // clean up frames
                        for (Bitmap bm : frames) {
                            if (!bm.isRecycled()) {
                                bm.recycle();
                            }
                        }
                        frames.clear();
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // When the fragment is no longer active the method returns before removing this
                // task from the queue, so no later task is started from here.
                if (!isActive())
                    return;

                tasks.remove(this);

                // A non-final task starts the oldest queued task, if any, so frames keep their
                // order and the finishing task runs last.
                if (!finish) {
                    // start next task if it's not last task
                    if (!tasks.isEmpty()) {
                        tasks.get(0).execute();
                    }
                } else {
                    converting = false;
                    // The GIF is complete only now, so it is scanned now.
                    MediaFiles.scanMediaFile(activity, outputPath);
                    Toast.makeText(activity.getApplicationContext(),
                            getString(R.string.notification_open_gif_title), Toast.LENGTH_SHORT)
                            .show();
                    setControlsEnabled(true);
                    // show the trim button again and hide the progress item
                    if (getTrimItem() != null) {
                        getTrimItem().setVisible(true);
                    }
                    if (getShowProgressItem() != null) {
                        getShowProgressItem().setVisible(false);
                    }
                }
            }
        };
        // The task is appended before it is returned so that the caller's tasks.size() == 1 check
        // already counts it.
        tasks.add(task);
        return task;

    }

    /**
     * Runs through handler, then hops to the UI thread because TextureView.getBitmap must be
     * called there. The grab interval is 1000 / fps ms, the frame delay the encoder is given.
     */
    private Runnable frameGrabber = new Runnable() {
        public void run() {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Bitmap bmp = null;
                    try {
                        // The snapshot is scaled to the chosen GIF size, for example 320x180 for a
                        // 16:9 video at the default width.
                        bmp = textureView.getBitmap(gifWidth, gifHeight);
                        if (bmp != null) {
                            frames.add(bmp);
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    // Capture continues only while the player is playing and before endPosition.
                    // Otherwise, also when playback has already stopped at the end of the video,
                    // the finishing task is created.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()
                            && mediaPlayer.getCurrentPosition() < endPosition) {
                        // Plays and records current frame
                        handler.postDelayed(frameGrabber, 1000 / fps);

                        if (bmp != null) {
                            AsyncTask task = createFrameTask(bmp, false);
                            // If another task is still queued, this one waits and is started from
                            // that task's onPostExecute, which keeps the frames in grab order.
                            if (tasks.size() == 1) {
                                task.execute(new Void[0]);
                            }
                        }
                    } else {
                        // End of the clip reached: stop playback and finish the GIF
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                            }
                            if (bmp != null) {
                                AsyncTask task = createFrameTask(bmp, true);
                                if (tasks.size() == 1) {
                                    task.execute(new Void[0]);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * positionMs is used only in the file name; the actual start point is read again from the
     * player below.
     */
    private void startGifConversion(int positionMs) {
        if (getTrimItem() != null) {
            getTrimItem().setVisible(false);
        }

        if (getShowProgressItem() != null) {
            getShowProgressItem().setVisible(true);
        }

        // The player must be playing, because frameGrabber stops capturing as soon as isPlaying()
        // returns false.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }

        // For example, starting at 4500 ms writes a file named 4500_ followed by the current epoch
        // milliseconds and .gif in the DCIM video directory.
        outputPath = MediaFiles.getDcimVideoDir().getAbsolutePath() + "/"
                + positionMs + "_" + System.currentTimeMillis() + ".gif";

        // A new encoder is created for each conversion and started on the output file before the
        // first frame can reach it.
        gifEncoder = new AnimatedGifEncoder();
        gifEncoder.start(outputPath);
        gifEncoder.setFrameRate(fps);
        if (loopCount == -1) {
            gifEncoder.setRepeat(1);
        } else {
            gifEncoder.setRepeat(loopCount);
        }

        // Bitmaps and tasks left over from an earlier run are dropped so that the queue-head logic
        // starts from an empty list.
        frames.clear();
        tasks.clear();

        converting = true;
        startPosition = mediaPlayer.getCurrentPosition();
        // For example, starting at 8000 ms with 3 seconds in a 10000 ms video gives min(10000,
        // 11000) = 10000, which cuts the clip short at the video's end.
        endPosition = Math.min(mediaPlayer.getDuration(), startPosition + durationSeconds * 1000);
        // The controller is hidden, and the converting flag keeps a tap on the video from bringing
        // it back during the recording.
        mediaController.hide();

        setControlsEnabled(false);
        handler.post(frameGrabber);
    }

    /**
     * frameGrabber reads fps, gifWidth and gifHeight on every frame, so the seek bars are disabled
     * during a conversion and enabled again by the finishing task.
     */
    private void setControlsEnabled(boolean enable) {
        fpsSeekBar.setEnabled(enable);
        sizeSeekBar.setEnabled(enable);
        loopSeekBar.setEnabled(enable);
        durationSeekBar.setEnabled(enable);
    }

    public MenuItem getShowProgressItem() {
        return showProgressItem;
    }

    public MenuItem getTrimItem() {
        return trimItem;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * MediaController polls this for its progress bar; it returns 0 once onDestroyView has
     * released and cleared the player.
     */
    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    @Override
    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        } else {
            return false;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    /**
     * Reads the file path argument and the video dimensions here, because onCreateView needs the
     * dimensions for both the GIF height and the preview size.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        this.filePath = getArguments().getString("filePath");

        // Extract video information
        try {
            // If this throws, the 1x1 fallback keeps every size calculation below, which divides
            // by videoWidth and videoHeight, away from zero and treats the video as square.
            metadataRetriever.setDataSource(filePath);
            // Integer.parseInt throws when the metadata is missing or not a number, and that case
            // reaches the 1x1 fallback below.
            videoWidth = Integer.parseInt(
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.parseInt(
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception e) {
            e.printStackTrace();
            videoWidth = 1;
            videoHeight = 1;
        }

        if (filePath != null && filePath.length() > 0) {
            try {
                long duration = Long.parseLong(metadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The retriever is released here, and nothing later in this class reads it again.
        MediaFiles.release(metadataRetriever);
    }

    /**
     * The trim action starts a conversion; the progress item stays hidden until startGifConversion
     * shows it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.trim_video, menu);
        showProgressItem = menu.findItem(R.id.action_show_progress);
        this.trimItem = menu.findItem(R.id.action_trim);
        if (this.trimItem != null) {
            this.trimItem.setTitle(getString(R.string.button_replace_audio));
        }
        if (showProgressItem != null) {
            showProgressItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_convert_to_gif, container, false);

        gifWidth = 320;
        // With a 1920x1080 video this gives 320 * 1080 / 1920 = 180, so the GIF keeps the video's
        // aspect ratio.
        gifHeight = (int) ((float) (gifWidth * videoHeight) / videoWidth);

        frameContainer = rootView.findViewById(R.id.frame_container);
        // The container's measured size is known only after layout, so the TextureView is created
        // inside this listener. The listener is removed after its first call so that only one
        // TextureView is ever added.
        frameContainer.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
                    @Override
                    public void onGlobalLayout() {
                        int width = frameContainer.getMeasuredWidth();
                        int height = frameContainer.getMeasuredHeight();

                        // The video is fitted by height first and then by width if it overflows.
                        // For example, in a 1080x800 container a 1920x1080 video gets newW = 1422,
                        // which exceeds 1080, so newW becomes 1080 and newH becomes 1080 * 1080 /
                        // 1920 = 607.
                        int newW = (int) ((float) (videoWidth * height) / videoHeight);
                        int newH = height;
                        if (newW > width) {
                            newW = width;
                            newH = (int) ((float) (videoHeight * newW) / videoWidth);
                        }

                        FrameLayout.LayoutParams lp
                                = new FrameLayout.LayoutParams(newW, newH, Gravity.CENTER);
                        textureView = new TextureView(activity);
                        frameContainer.addView(textureView, lp);
                        // Once the new view is attached and its texture is ready,
                        // onSurfaceTextureAvailable creates the player.
                        textureView.setSurfaceTextureListener(GifConvertFragment.this);

                        frameContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        frameContainer.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (mediaController != null && !converting) {
                    if (mediaController.isShowing()) {
                        mediaController.hide();
                    } else {
                        mediaController.show();
                    }
                }
            }
        });

        // Settings GroupBox
        fpsSeekBar = rootView.findViewById(R.id.fps_seekbar);
        fpsValue = rootView.findViewById(R.id.fps_value);
        sizeSeekBar = rootView.findViewById(R.id.size_seekbar);
        sizeValue = rootView.findViewById(R.id.size_value);
        loopSeekBar = rootView.findViewById(R.id.loop_seekbar);
        loopValue = rootView.findViewById(R.id.loop_value);
        durationSeekBar = rootView.findViewById(R.id.duration_seekbar);
        durationValue = rootView.findViewById(R.id.duration_value);

        // Settings default values
        fpsValue.setText("3");
        loopValue.setText(getString(R.string.loop_value_forever));

        // setProgress runs before the listener is attached, so the listener does not fire; that is
        // why fpsValue was set to "3" by hand above.
        fpsSeekBar.setProgress(1);
        fpsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fps = 2 + progress;
                fpsValue.setText("" + fps);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Progress 20 gives 120 + 20 * 10 = 320, which matches the default gifWidth; sizeValue is
        // filled in at the end of this method for the same reason.
        sizeSeekBar.setProgress(20);  // size * 10 + 120
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The width runs from 120 in steps of 10, so progress 0 gives 120 and progress 30
                // gives 420, and the height is derived from the video's aspect ratio each time.
                gifWidth = 120 + progress * 10;
                gifHeight = (int) ((float) (gifWidth * videoHeight) / videoWidth);
                sizeValue.setText(gifWidth + "x" + gifHeight);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Progress 1 gives loopCount 0, which matches the "forever" label set above.
        loopSeekBar.setProgress(1);
        loopSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives -1, shown with the "no" label, and startGifConversion passes it
                // to setRepeat as 1; any other value is passed through unchanged.
                loopCount = progress - 1;

                if (loopCount == -1) {
                    loopValue.setText(getString(R.string.loop_value_no));
                } else if (loopCount == 0) {
                    loopValue.setText(getString(R.string.loop_value_forever));
                } else {
                    loopValue.setText("" + loopCount);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // A durationSeconds of 3 maps to progress 0, the left end of the bar.
        durationSeekBar.setProgress(durationSeconds - 3);
        durationValue.setText("" + durationSeconds);
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                durationSeconds = 3 + progress;
                durationValue.setText("" + durationSeconds);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sizeValue.setText(gifWidth + "x" + gifHeight);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The player is stopped if it is still playing at this point, and released.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // After release the field is set to null, so the MediaPlayerControl methods fall back
            // to their defaults and frameGrabber stops scheduling new grabs.
            mediaPlayer.release();
            mediaPlayer = null;
        }

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_trim && mediaPlayer != null) {
            // mediaPlayer is non-null only after the surface became available; a tap before that
            // does nothing.
            startGifConversion(mediaPlayer.getCurrentPosition());
        }
        // Returns true for every item, so the fragment consumes all option selections, not only
        // the trim action.
        return true;
    }

    /**
     * Binds the controller to this fragment and shows it through the handler, which posts the call
     * to the thread the handler was created on.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaController.setMediaPlayer(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                mediaController.setEnabled(true);
                mediaController.show();
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The Surface wraps the new texture and is released again in onSurfaceTextureDestroyed.
        videoSurface = new Surface(surface);
        try {
            // On the first texture a controller and player are created; on a later texture the
            // existing player is only pointed at the new surface and resumed.
            if (mediaPlayer == null) {
                mediaController = new MediaController(activity);
                mediaController.setAnchorView(frameContainer);

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(getFilePath());
                mediaPlayer.setSurface(videoSurface);
                // prepare() is synchronous, so this call blocks until the file is ready to play.
                mediaPlayer.prepare();
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.start();
            } else {
                mediaPlayer.setSurface(videoSurface);
                mediaPlayer.start();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player is released in onDestroyView; returning true lets TextureView release the
        // SurfaceTexture itself.
        videoSurface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    /**
     * The guard makes a controller pause a no-op once the player has been released.
     */
    @Override
    public void pause() {
        if (mediaPlayer != null)
            mediaPlayer.pause();
    }

    /**
     * The position is in milliseconds and is passed straight to the player, which moves the start
     * point of the next conversion.
     */
    @Override
    public void seekTo(int pos) {
        if (mediaPlayer != null)
            mediaPlayer.seekTo(pos);
    }

    /**
     * Resuming through the controller is ignored while the player is null.
     */
    @Override
    public void start() {
        if (mediaPlayer != null)
            mediaPlayer.start();
    }
}
