package app.media.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

/**
 * Called from encodeFrame when the codec reports INFO_OUTPUT_FORMAT_CHANGED.
 */
public interface OutputFormatListener {
    /**
     * Called when the codec reports a new output format.
     */
    void onOutputFormatChanged(MediaCodec codec, MediaFormat format);
}
