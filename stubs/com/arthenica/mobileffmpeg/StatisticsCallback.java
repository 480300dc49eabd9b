/*
 * Replacement for mobile-ffmpeg's StatisticsCallback (the library is not served here).
 */
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
