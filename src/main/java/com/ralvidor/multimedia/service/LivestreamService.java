/*
 * Extends ScreenRecorderService to send the screen to an RTMP or RTSP server instead of recording
 * it locally. onStartCommand keeps the URL from a start intent before the superclass handles it.
 * startRecording then builds a streamer for the URL's scheme, tries each resolution option until
 * one prepares, and sets the app-wide livestreaming flag on success. Pause and resume go to the
 * streamer only while it is streaming. Connection callbacks post toasts to the main thread, and a
 * failed connection also stops recording. releaseCapture stops the stream, clears the flag, starts
 * BubbleMenuService and ends this service.
 */
package com.ralvidor.multimedia.service;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.pedro.rtplibrary.base.DisplayBase;
import com.pedro.rtplibrary.rtmp.RtmpDisplay;
import com.pedro.rtplibrary.rtsp.RtspDisplay;
import com.pedro.rtsp.utils.ConnectCheckerRtsp;
import com.ralvidor.multimedia.App;
import com.ralvidor.video.R;

import net.ossrs.rtmp.ConnectCheckerRtmp;

public class LivestreamService extends ScreenRecorderService {

    /**
     * Set only by a start intent and kept across later commands, so pause, resume and stop reuse
     * it.
     */
    private String streamUrl;

    private DisplayBase streamer;

    private WindowManager windowManager2;
    /**
     * Created when the service is constructed, which is on the main thread, so posted toasts and
     * stopRecording run there.
     */
    private Handler mainHandler = new Handler();

    /**
     * Maps display rotation constants to the angle passed to prepareVideo(). SparseIntArray.get returns 0 for
     * any key that was not appended.
     */
    private static final SparseIntArray rotationToAngle = new SparseIntArray();
    static {
        rotationToAngle.append(Surface.ROTATION_90, 0);
        rotationToAngle.append(Surface.ROTATION_0, 90);
        rotationToAngle.append(Surface.ROTATION_270, 180);
        rotationToAngle.append(Surface.ROTATION_180, 270);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Used in startRecording to read the display rotation and real display metrics on each
        // attempt.
        windowManager2 = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the start action carries the URL. Other actions leave the stored value unchanged
        // before the superclass handles them.
        if (intent != null
                && "com.codetho.screenrecorder.service.ScreenRecorderService.ACTION_START".equals(intent.getAction())) {
            streamUrl = intent.getStringExtra("url");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startStream() {
        // When the existing streamer reports isStreaming() as true, stopStream() is called on it
        // before it is replaced.
        if (streamer != null && streamer.isStreaming()) {
            streamer.stopStream();
        }
        // Without a URL there is nothing to stream to.
        if (TextUtils.isEmpty(streamUrl)) {
            return;
        }
        // A URL starting with "rtmp" selects RtmpDisplay, and any other URL selects
        // RtspDisplay.
        if (streamUrl.startsWith("rtmp")) {
            streamer = new RtmpDisplay(this, true, new ConnectCheckerRtmp() {
                @Override
                public void onAuthSuccessRtmp() {
                }

                @Override
                public void onAuthErrorRtmp() {
                    // An authentication error only shows a toast and does not stop the stream or
                    // recording.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.authen_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onConnectionSuccessRtmp() {
                }

                @Override
                public void onConnectionFailedRtmp(String reason) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.repair_status_failed, Toast.LENGTH_SHORT).show();
                            // Besides showing the toast, a failed connection also stops recording: on the
                            // main thread, after the start has been recorded.
                            stopRecording();
                        }
                    });
                }

                @Override
                public void onDisconnectRtmp() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.disconnect, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onNewBitrateRtmp(long bitrate) {
                }
            });
        } else {
            streamer = new RtspDisplay(this, true, new ConnectCheckerRtsp() {
                @Override
                public void onDisconnectRtsp() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.disconnect, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onAuthSuccessRtsp() {
                }

                @Override
                public void onNewBitrateRtsp(long bitrate) {
                }

                @Override
                public void onConnectionFailedRtsp(String reason) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.repair_status_failed, Toast.LENGTH_SHORT).show();
                            stopRecording();
                        }
                    });
                }

                @Override
                public void onAuthErrorRtsp() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.authen_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onConnectionSuccessRtsp() {
                }
            });
        }
    }

    @Override
    protected void pauseRecording() {
        // Pause and resume are forwarded only while isStreaming() reports true.
        if (streamer != null && streamer.isStreaming()) {
            streamer.pauseRecord();
        }
    }

    @Override
    protected void resumeRecording() {
        if (streamer != null && streamer.isStreaming()) {
            streamer.resumeRecord();
        }
    }

    @Override
    protected void startRecording(Intent intent) {
        startStream();
        // Skipped when the URL is empty, because startStream then returns without creating a
        // streamer.
        if (!TextUtils.isEmpty(streamUrl) && streamer != null && !streamer.isStreaming()) {
            // Tries each resolution option in order and stops at the first for which both
            // prepareAudio() and prepareVideo() succeed. If none succeeds, no stream starts and the livestreaming flag stays
            // unchanged.
            for (int i = 0; i < resolutionOptions.length; i ++) {
                // configureRecording runs before prepareVideo, and prepareVideo reads videoWidth,
                // videoHeight, frameRate and bitRate, so each attempt uses the values for that
                // option.
                configureRecording(resolutionOptions[i]);

                int rotation = windowManager2.getDefaultDisplay().getRotation();
                int angle = rotationToAngle.get(rotation + 90);
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager2.getDefaultDisplay().getRealMetrics(metrics);

                // The result code defaults to 0 and is handed to the streamer with the start
                // intent before each prepare attempt.
                int resultCode = intent.getIntExtra("com.codetho.screenrecorder.service.ScreenRecorderService.EXTRA_RESULT_CODE",
                        0);
                streamer.setIntentResult(resultCode, intent);
                if (streamer.prepareAudio() && streamer.prepareVideo(videoWidth, videoHeight, frameRate, bitRate, angle, metrics.densityDpi)) {
                    streamer.startStream(streamUrl);
                    // The flag is set only after a successful prepare and start, and the check
                    // below depends on it.
                    App.getInstance().setLivestreaming(true);
                    startAuxiliaryServices(true);
                    break;
                }
            }
        }
        // Calls onStartFailed on every path that did not set the flag: an empty URL, no streamer,
        // or no resolution option preparing.
        if (!App.getInstance().isLivestreaming()) {
            onStartFailed();
        }
    }

    @Override
    protected void releaseCapture() {
        if (streamer != null && streamer.isStreaming()) {
            streamer.stopStream();
        }
        // The flag is cleared even when no stream was running.
        App.getInstance().setLivestreaming(false);
        // Shows the bubble menu again before this service ends.
        startService(new Intent(this, BubbleMenuService.class));
        stopSelf();
    }

}
