/*
 * Plays one video file into a TextureView and saves snapshots of the displayed frame as PNG
 * images, adding each saved path to a horizontal thumbnail strip. onCreate reads the "filePath"
 * argument and the video size from metadata. onCreateView builds the strip and, once the container
 * has been measured, adds a TextureView sized to the video's aspect ratio. When that view's
 * surface is ready the MediaPlayer is created and started, and the fragment itself acts as the
 * player behind the MediaController. The capture menu item grabs the current frame on the UI
 * thread and writes it on a background thread, hiding the capture item and showing the progress
 * item while the task runs.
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
import android.provider.MediaStore;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvidor.multimedia.adapter.ThumbnailAdapter;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.video.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is at once the texture listener, the player's event listener and the
 * MediaController's control interface, so the controller's start, pause and seek calls reach
 * mediaPlayer through this class.
 */
public class FrameExtractorFragment extends BaseFragment implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaController.MediaPlayerControl {
    /**
     * Both are set in onCreateOptionsMenu and stay null until the menu exists, so every use checks
     * them for null first.
     */
    private MenuItem progressItem, trimItem;
    private MediaController mediaController;
    private MediaPlayer mediaPlayer;
    private TextureView textureView;
    private Surface surface;
    /**
     * Used only in onCreate to read the video dimensions, then handed to MediaFiles.release in the
     * finally block.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    private Handler handler = new Handler();
    private FrameLayout frameContainer;
    private String filePath;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    /**
     * The same list instance is given to ThumbnailAdapter, so appending a path and calling
     * notifyDataSetChanged adds a thumbnail.
     */
    private List<String> filePaths;
    /**
     * Set from metadata in onCreate, or to a 1 by 1 fallback, and used both to size the
     * TextureView and to scale captured frames.
     */
    private int videoWidth, videoHeight;

    /**
     * start is the playback position in milliseconds and only becomes part of the file name, not a
     * seek target.
     */
    private void captureFrame(final int start) {
        new AsyncTask<Void, Void, String>() {
            // Filled in onPreExecute before doInBackground reads it; if it is null nothing is
            // written and the task returns null.
            Bitmap bitmap = null;

            @Override
            protected String doInBackground(Void... voids) {
                String frameFilePath = null;
                if (bitmap != null) {
                    // The name joins the capture position and the current time, for example
                    // "15230_" followed by the millisecond clock, so repeated captures at one
                    // position get distinct files.
                    File imageFile = new File(MediaFiles.getDcimVideoDir(),
                            start + "_" + System.currentTimeMillis() + ".png");
                    try {
                        FileOutputStream out = new FileOutputStream(imageFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                        // Only IOException is handled, so frameFilePath stays null when the file
                        // cannot be opened or written.
                        MediaStore.Images.Media.insertImage(activity.getContentResolver(), imageFile.getAbsolutePath(),
                                imageFile.getName(), "Created by Video 1080");
                        frameFilePath = imageFile.getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return frameFilePath;
            }

            @Override
            protected void onPostExecute(String filePath) {
                super.onPostExecute(filePath);
                // The task can finish after the fragment has gone, so the list and menu are
                // touched only while isActive reports true.
                if (isActive()) {
                    // A null or empty result means no image was saved; the menu items are restored
                    // in either case.
                    if (filePath != null && filePath.length() > 0) {
                        filePaths.add(filePath);
                        adapter.notifyDataSetChanged();
                    }

                    if (getTrimItem() != null) {
                        getTrimItem().setVisible(true);
                    }

                    if (getProgressItem() != null) {
                        getProgressItem().setVisible(false);
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (getTrimItem() != null) {
                    getTrimItem().setVisible(false);
                }

                if (getProgressItem() != null) {
                    getProgressItem().setVisible(true);
                }

                // Limit the captured frame to a width of 720 pixels, keeping the aspect ratio
                int width = videoWidth;
                int height = videoHeight;
                if (videoWidth > 720) {
                    // Example: a 1920x1080 video gives height 720 * 1080 / 1920 = 405, so the
                    // frame is taken at 720x405. Videos 720 pixels wide or narrower keep their own
                    // size.
                    height = (int) (720 * videoHeight / (float) videoWidth);
                    width = 720;
                }

                // getBitmap scales the frame currently shown by the TextureView to the requested
                // size, so the capture is whatever is on screen at the moment of the tap.
                bitmap = textureView.getBitmap(width, height);
            }
        }.execute();
    }

    /**
     * MediaController asks these to decide which buttons to enable; pause and seeking in both
     * directions are always allowed.
     */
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

    @Override
    public int getCurrentPosition() {
        int currentPosition = 0;
        // Before the player is created, and after onDestroyView has released it, position,
        // duration and playing state fall back to 0 or false.
        if (mediaPlayer != null) {
            currentPosition = mediaPlayer.getCurrentPosition();
        }
        return currentPosition;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public int getDuration() {
        int duration = 0;
        if (mediaPlayer != null) {
            duration = mediaPlayer.getDuration();
        }
        return duration;
    }

    public MenuItem getProgressItem() {
        return progressItem;
    }

    public MenuItem getTrimItem() {
        return trimItem;
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (mediaPlayer != null) {
            isPlaying = mediaPlayer.isPlaying();
        }
        return isPlaying;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the capture and progress
        // items stay null.
        setHasOptionsMenu(true);

        // The fragment must be created with arguments that hold "filePath"; otherwise this line
        // throws.
        filePath = getArguments().getString("filePath");
        try {
            retriever.setDataSource(filePath);
            // extractMetadata returns a String; when it is missing or not numeric, parseInt throws
            // and the catch block applies the fallback size.
            videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception e) {
            e.printStackTrace();
            // The 1 by 1 fallback treats the video as square and keeps the later divisions by
            // videoWidth and videoHeight away from zero.
            videoWidth = 1;
            videoHeight = 1;
        } finally {
            MediaFiles.release(retriever);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.trim_video, menu);

        progressItem = menu.findItem(R.id.action_show_progress);

        trimItem = menu.findItem(R.id.action_trim);
        if (trimItem != null) {
            // The capture action reuses the trim menu's item with a new title, and its id
            // action_trim is what onOptionsItemSelected checks.
            trimItem.setTitle(getString(R.string.frame_extractor_capture_button_text));
        }

        if (progressItem != null) {
            // The progress item stays hidden until a capture starts.
            progressItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_extract_frame, viewGroup, false);

        recyclerView = view.findViewById(R.id.my_recycler_view);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        filePaths = new ArrayList<>();
        adapter = new ThumbnailAdapter(activity, filePaths);
        recyclerView.setAdapter(adapter);

        frameContainer = view.findViewById(R.id.frame_container);
        // The container's size is unknown until the first layout pass, so the TextureView is added
        // from this listener, which removes itself so the view is added only once.
        frameContainer.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int parentWidth = frameContainer.getMeasuredWidth();
                        int parentHeight = frameContainer.getMeasuredHeight();

                        // The video is first fitted to the container's height and, if that is too
                        // wide, fitted to its width. Example: a 1080x1500 container with a
                        // 1920x1080 video gives width 1920 * 1500 / 1080 = 2666, which is over
                        // 1080, so width becomes 1080 and height 1080 * 1080 / 1920 = 607.
                        int width = (int) (videoWidth * parentHeight / (float) videoHeight);
                        int height = parentHeight;
                        if (width > parentWidth) {
                            width = parentWidth;
                            height = (int) (videoHeight * parentWidth / (float) videoWidth);
                        }
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
                        textureView = new TextureView(activity);
                        frameContainer.addView(textureView, layoutParams);
                        // Playback cannot begin before this listener receives
                        // onSurfaceTextureAvailable.
                        textureView.setSurfaceTextureListener(FrameExtractorFragment.this);

                        frameContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // A tap on the video area toggles the controls. mediaController is null until the surface
        // is ready, and any exception from toggling is only logged.
        frameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mediaController != null) {
                        if (mediaController.isShowing()) {
                            mediaController.hide();
                        } else {
                            mediaController.show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stop is called only while playing. After release the field is set to null so the control
        // methods fall back to their defaults.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_trim) {
            // The current playback position names the captured file; 0 while no player exists.
            captureFrame(getCurrentPosition());
        }

        // Every item is reported as handled, including ones this method does not act on.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The controller reads and drives playback through this fragment's MediaPlayerControl
        // methods. Enabling and showing it are posted to the handler so they run after the current
        // callback returns.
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
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new Surface wraps each texture. If the player already exists, only its surface is
        // replaced and playback resumes.
        surface = new Surface(surfaceTexture);
        try {
            if (mediaPlayer == null) {
                mediaController = new MediaController(activity);

                // Anchoring to frameContainer places the controls over the video area.
                mediaController.setAnchorView(frameContainer);

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(getFilePath());
                mediaPlayer.setSurface(surface);
                // prepare() is synchronous, so the player is ready when it returns and start() can
                // follow directly.
                mediaPlayer.prepare();

                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.start();
            } else {
                mediaPlayer.setSurface(surface);
                mediaPlayer.start();
            }
        } catch (IllegalArgumentException e) {
            // Each failure is only logged, and nothing is shown to the user.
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
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is released in onDestroyView; the TextureView releases the SurfaceTexture.
        surface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
    }

    /**
     * These controller callbacks do nothing while no player exists.
     */
    @Override
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void seekTo(int time) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(time);
        }
    }

    @Override
    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }
}
