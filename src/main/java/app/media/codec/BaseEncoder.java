/*
 * Feeds frames into a MediaCodec encoder and passes each encoded output buffer to subclass hooks.
 * encodeFrame queues at most one input, taken from its argument or pulled from nextInputFrame and
 * stamped with a time relative to baseTimeUs. It then drains every ready output through
 * onOutputData and onOutputBuffer before releasing it, and sends format changes to
 * onOutputFormatChanged. stop() clears running, calls onRelease, then stops and releases the
 * codec.
 */
package app.media.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.pedro.encoder.utils.CodecUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Subclasses drive encodeFrame from their own loop. stop() and encodeFrame hold the encoder's lock,
 * so a stop() on another thread waits for the current frame, then ends the drain loop.
 */
public abstract class BaseEncoder implements OutputFormatListener {
    protected MediaCodec codec;
    /**
     * Reused by every dequeueOutputBuffer call, so its contents are valid only until the next
     * dequeue in the drain loop.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Time origin in microseconds: an input stamped when System.nanoTime()/1000 is 5_000_000, with
     * baseTimeUs 4_000_000, gets pts 1_000_000.
     */
    protected long baseTimeUs;

    /**
     * volatile so a change made on another thread is seen at the next check in encodeFrame.
     */
    protected volatile boolean running = false;
    /**
     * When false, encodeFrame queues no input but still drains any ready output.
     */
    protected boolean inputEnabled = true;

    protected CodecUtil.Force forceMode = CodecUtil.Force.FIRST_COMPATIBLE_FOUND;

    /**
     * Start codec
     */
    public void start() {
        setRunningState(true);
    }

    public abstract void setRunningState(boolean running);

    /**
     * Stop codec
     */
    public synchronized void stop() {
        running = false;
        onRelease();
        try {
            codec.stop();
            codec.release();
            codec = null;
        } catch (IllegalStateException | NullPointerException e) {
            codec = null;
        }
    }

    protected abstract void onRelease();

    /**
     * Sends a frame to the encoder, then drains the available output.
     *
     * @param frame frame data for the encoder, or null to fetch the next one
     */
    protected synchronized void encodeFrame(FrameBuffer frame) {
        if (inputEnabled && running) {
            // Zero timeout: if no input buffer is free, this frame is not fed and nextInputFrame
            // is not called.
            int inputBufferId = codec.dequeueInputBuffer(0);
            if (inputBufferId >= 0) {
                feedInput(codec, inputBufferId, frame);
            }
        }
        // Dequeues with zero timeout; any negative code other than a format change, such as
        // INFO_TRY_AGAIN_LATER, ends the loop.
        while (running) {
            int outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (outputBufferId >= 0) {
                drainOutput(codec, outputBufferId, bufferInfo);
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = codec.getOutputFormat();
                onOutputFormatChanged(codec, newFormat);
            } else {
                break;
            }
        }
    }

    /**
     * Gets the next frame to encode.
     *
     * @return frame data for the encoder
     * @throws InterruptedException if interrupted while waiting for a frame
     */
    protected abstract FrameBuffer nextInputFrame() throws InterruptedException;

    public void feedInput(MediaCodec mediaCodec, int inputBufferId, FrameBuffer frame) {
        ByteBuffer inputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? mediaCodec.getInputBuffer(inputBufferId)
                : mediaCodec.getInputBuffers()[inputBufferId];
        fillInputBuffer(inputBuffer, mediaCodec, inputBufferId, frame);
    }

    private void fillInputBuffer(ByteBuffer inputBuffer, MediaCodec mediaCodec,
                                 int inputBufferId, FrameBuffer frame) {
        try {
            // nextInputFrame may block; if it is interrupted, the flag is restored and nothing is
            // queued.
            FrameBuffer inputFrame = frame != null ? frame : nextInputFrame();
            ((Buffer) inputBuffer).clear();
            inputBuffer.put(inputFrame.getData(), inputFrame.getOffset(), inputFrame.getSize());
            long pts = System.nanoTime() / 1_000 - baseTimeUs;
            // Offset 0 because clear() and put wrote the data from the buffer's start; flags 0
            // marks an ordinary frame.
            mediaCodec.queueInputBuffer(inputBufferId, 0, inputFrame.getSize(), pts, 0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void drainOutput(MediaCodec mediaCodec, int outputBufferId,
                            MediaCodec.BufferInfo bufferInfo) {
        ByteBuffer outputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? mediaCodec.getOutputBuffer(outputBufferId)
                : mediaCodec.getOutputBuffers()[outputBufferId];
        drainOutputBuffer(outputBuffer, mediaCodec, outputBufferId, bufferInfo);
    }

    private void drainOutputBuffer(ByteBuffer outputBuffer, MediaCodec mediaCodec,
                                   int outputBufferId, MediaCodec.BufferInfo bufferInfo) {
        onOutputData(outputBuffer, bufferInfo);

        onOutputBuffer(outputBuffer, bufferInfo);

        // Released only after both hooks return, since the codec may reuse the buffer once it is
        // released.
        mediaCodec.releaseOutputBuffer(outputBufferId, false);
    }

    protected abstract void onOutputData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);

    protected abstract void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
}
