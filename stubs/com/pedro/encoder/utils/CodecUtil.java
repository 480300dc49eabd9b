/* Stand-in for the encoder utilities of the RTMP/RTSP streaming library (not served here): only the
   codec choice that app.media.codec.BaseEncoder names. */
package com.pedro.encoder.utils;

public class CodecUtil {
    /** How an encoder is picked; the only choice named is the first codec that fits. */
    public enum Force {
        FIRST_COMPATIBLE_FOUND
    }
}
