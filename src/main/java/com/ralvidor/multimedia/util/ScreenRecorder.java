package com.ralvidor.multimedia.util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;

import app.media.codec.BaseEncoder;
import app.media.codec.FrameBuffer;

/**
 * Records a MediaProjection into an MP4 file: the projection draws into a virtual display whose
 * surface feeds a video encoder, an AudioRecord feeds an AAC encoder when audio is on, and both go
 * into a MediaMuxer. The thread runs until stopRecording(); then the listener hears onComplete, or
 * onError if anything failed, on the main thread.
 */
public class ScreenRecorder extends Thread {
    /** Presets as "height x width", grouped by the short side: 1080, 720, 480 and 360. */
    public static final String[] RESOLUTIONS_LARGE = {"1920x1080", "2160x1080", "2340x1080", "2400x1080"};
    public static final String[] RESOLUTIONS_MEDIUM = {"1280x720", "1440x720", "1560x720", "1600x720"};
    public static final String[] RESOLUTIONS_SMALL = {"854x480", "960x480", "1040x480", "640x480"};
    public static final String[] RESOLUTIONS_TINY = {"640x360", "720x360", "780x360", "480x360"};

    /** Microphone sources, tried in this order. */
    public static final int[] AUDIO_SOURCES = {MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT, MediaRecorder.AudioSource.CAMCORDER};

    /**
     * One key frame per second of video.
     */
    private static final int I_FRAME_INTERVAL_S = 1;
    /**
     * At 44100 Hz, a 2048-byte frame of 16-bit mono holds 1024 samples, about 23 ms.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int AUDIO_BITRATE = 64000;
    /** One AAC frame of 16-bit mono samples. */
    private static final int PCM_FRAME_BYTES = 2048;

    public interface Listener {
        void onError(Throwable e);

        void onComplete();
    }

    private final int width;
    private final int height;
    private final int dpi;
    private final int bitrate;
    private final int frameRate;
    private final MediaProjection projection;
    private final String outputPath;
    private Context context;
    private Listener listener;
    private boolean useMpeg4;
    private boolean audioEnabled;

    /**
     * Set by the caller's thread and by the projection callback on the main thread, and read by
     * the recording loop.
     */
    private volatile boolean quit;
    private volatile boolean paused;
    private long pauseStartUs;
    /**
     * The total of all pauses in microseconds, subtracted from every written sample time.
     */
    private volatile long pausedTotalUs;

    private MediaMuxer muxer;
    /**
     * MediaMuxer.stop may only follow start, so release checks this flag.
     */
    private boolean muxerStarted;
    private VirtualDisplay display;
    private Track videoTrack;
    private Track audioTrack;

    public ScreenRecorder(int width, int height, int dpi, int bitrate, int frameRate,
                          MediaProjection projection, String outputPath) {
        super("ScreenRecorder");
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.projection = projection;
        this.outputPath = outputPath;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** MPEG-4 part 2 video instead of H.264, for devices whose H.264 encoder fails. */
    public void setUseMpeg4(boolean useMpeg4) {
        this.useMpeg4 = useMpeg4;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    /** Ends the recording and waits until the file is written. */
    public void stopRecording() {
        // The loop sees quit only after its current pass. join returns once everything is
        // released; the listener is called later on the main thread.
        quit = true;
        try {
            join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The recording thread may still be running at this
            // point.
            Thread.currentThread().interrupt();
        }
    }

    /** Output is dropped while paused, and the paused time is cut out of the timestamps. */
    public void pauseRecording() {
        // Repeated calls keep the first start time, so one pause is counted once.
        if (!paused) {
            // nanoTime is monotonic, so a change to the wall clock does not distort the pause
            // length.
            pauseStartUs = System.nanoTime() / 1000;
            paused = true;
        }
    }

    public void resumeRecording() {
        if (paused) {
            // Example: paused at 10,000,000 µs and resumed at 12,500,000 µs adds 2,500,000 µs.
            pausedTotalUs += System.nanoTime() / 1000 - pauseStartUs;
            paused = false;
            if (videoTrack != null && videoTrack.encoder() != null) {
                // The first frame after the pause is a key frame, so playback can start there.
                Bundle params = new Bundle();
                // Only the key matters; the encoder ignores the value.
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                videoTrack.encoder().setParameters(params);
            }
        }
    }

    @Override
    public void run() {
        Throwable error = null;
        try {
            prepare();
            // Each pass drains video output, then handles audio. Without audio, the 10 ms sleep
            // keeps the loop from spinning.
            while (!quit) {
                videoTrack.encode();
                if (audioTrack != null) {
                    // Reading the microphone blocks until a buffer is full, which paces the loop.
                    audioTrack.encode();
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (Throwable e) {
            // Any throwable, one from prepare included, ends the loop but still goes through
            // release.
            error = e;
        }
        // Release runs on every path. Its own error is reported only when the run had none.
        error = release(error);
        final Throwable result = error;
        // Posted after everything is released, so the file is complete when onComplete runs. With
        // no listener, nothing is reported.
        new Handler(mainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (result != null) {
                    listener.onError(result);
                } else {
                    listener.onComplete();
                }
            }
        });
    }

    private Looper mainLooper() {
        // The context only chooses the looper; without one the process's main looper is used.
        return context != null ? context.getMainLooper() : Looper.getMainLooper();
    }

    private void prepare() throws Exception {
        // The output file is opened first; if that fails, no encoder is created.
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        String mime = useMpeg4 ? MediaFormat.MIMETYPE_VIDEO_MPEG4 : MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_S);
        videoTrack = new Track(MediaCodec.createEncoderByType(mime), null);
        videoTrack.encoder().configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be made after configure and before start.
        Surface surface = videoTrack.encoder().createInputSurface();

        // If no microphone source opens, the recording goes on with video only.
        AudioRecord audioRecord = audioEnabled ? openMicrophone() : null;
        if (audioRecord != null) {
            MediaFormat audioFormat = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
            // One input buffer holds exactly one microphone read of PCM_FRAME_BYTES.
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, PCM_FRAME_BYTES);
            audioTrack = new Track(MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC),
                    audioRecord);
            audioTrack.encoder().configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }

        // Both encoders start before the microphone records and before the display exists, so no
        // input reaches a stopped codec.
        videoTrack.encoder().start();
        videoTrack.start();
        if (audioTrack != null) {
            audioTrack.encoder().start();
            audioTrack.start();
            audioRecord.startRecording();
        }
        // A projection that the system or the user stops ends the recording too.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                quit = true;
            }
        }, new Handler(mainLooper()));
        // The stop callback is registered before this call, an order newer Android versions
        // require. Frames flow into the encoder as soon as the display exists.
        display = projection.createVirtualDisplay("ScreenRecorder", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface, null, null);
    }

    /** The first source that opens, or null when the microphone is busy: then no audio. */
    private AudioRecord openMicrophone() {
        // At least 4096 bytes, two PCM frames. This also overrides a negative error code from
        // getMinBufferSize.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
        for (int source : AUDIO_SOURCES) {
            try {
                AudioRecord record = new AudioRecord(source, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                // A busy source can yield an uninitialised record instead of an exception; it is
                // released and the next source is tried.
                if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                    return record;
                }
                record.release();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /** Releases everything; returns the first error, the run's own before any of the release. */
    private Throwable release(Throwable error) {
        // The display goes first so no new frames arrive, then the encoders, then the muxer, then
        // the projection.
        if (display != null) {
            display.release();
        }
        if (videoTrack != null) {
            videoTrack.stop();
        }
        if (audioTrack != null) {
            audioTrack.stop();
        }
        if (muxer != null) {
            try {
                // MediaMuxer.stop throws if start was never called.
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            } catch (RuntimeException e) {
                // An error in the run itself takes precedence over one from the muxer.
                if (error == null) {
                    error = e;
                }
            }
        }
        if (projection != null) {
            // Stopping the projection also fires its onStop callback, which only sets quit.
            projection.stop();
        }
        return error;
    }

    /** The muxer starts once every track knows its format. */
    private void startMuxerWhenReady() {
        // Without audio, video alone starts the muxer. With audio, whichever track reports its
        // format second starts it.
        if (videoTrack.trackIndex >= 0 && (audioTrack == null || audioTrack.trackIndex >= 0)) {
            muxer.start();
            muxerStarted = true;
        }
    }

    /** One encoder and its muxer track; audio tracks read their input from the microphone. */
    private class Track extends BaseEncoder {
        private final AudioRecord audioRecord;
        private final byte[] pcm;
        private final MediaCodec.BufferInfo sampleInfo = new MediaCodec.BufferInfo();
        /**
         * -1 until the encoder reports its output format.
         */
        int trackIndex = -1;

        Track(MediaCodec codec, AudioRecord audioRecord) {
            this.codec = codec;
            this.audioRecord = audioRecord;
            // Video frames come through the input surface, not through input buffers.
            inputEnabled = audioRecord != null;
            // A single frame-sized buffer, reused for every read.
            pcm = audioRecord != null ? new byte[PCM_FRAME_BYTES] : null;
        }

        MediaCodec encoder() {
            return codec;
        }

        /** Feeds the next microphone buffer, if any, and drains the encoded output. */
        void encode() {
            encodeFrame(null);
        }

        @Override
        public void setRunningState(boolean running) {
            this.running = running;
        }

        @Override
        protected void onRelease() {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (IllegalStateException e) {
                    // It never started recording.
                }
                audioRecord.release();
            }
        }

        @Override
        protected FrameBuffer nextInputFrame() {
            // The read blocks until pcm is full; a negative error code becomes an empty frame.
            int read = audioRecord.read(pcm, 0, pcm.length);
            return new FrameBuffer(pcm, 0, Math.max(read, 0));
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            // The track index is assigned only once the encoder knows its output format.
            trackIndex = muxer.addTrack(format);
            startMuxerWhenReady();
        }

        @Override
        protected void onOutputData(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            // Skips codec config, which the muxer takes from the track format. Also skips output
            // before the muxer starts, output while paused, and empty buffers.
            if (!muxerStarted || paused || config || info.size == 0) {
                return;
            }
            // The pauses are cut out of the timestamps: a sample at 20,000,000 µs after 5,000,000
            // µs of pauses is written at 15,000,000. The codec's own info is left unchanged.
            sampleInfo.set(info.offset, info.size, info.presentationTimeUs - pausedTotalUs, info.flags);
            muxer.writeSampleData(trackIndex, buffer, sampleInfo);
        }

        @Override
        protected void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        }
    }
}
