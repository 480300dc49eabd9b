/*
 * Replacement for mobile-ffmpeg's Statistics (the library is not served here): the output size
 * so far, read from ffmpeg's progress lines.
 */
package com.arthenica.mobileffmpeg;

/**
 * Holds only the size; mobile-ffmpeg's Statistics also reports time, bitrate and speed.
 */
public class Statistics {

    private final long size;

    public Statistics(long size) {
        this.size = size;
    }

    /** Bytes written so far. */
    public long getSize() {
        return size;
    }
}
