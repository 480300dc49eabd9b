/*
 * Replacement for mobile-ffmpeg's Config class (the library is not served here): the statistics
 * callback and the last command's output, as FFmpeg here fills them.
 */
package com.arthenica.mobileffmpeg;

import android.util.Log;

public class Config {

    static volatile StatisticsCallback statisticsCallback;
    static volatile String lastCommandOutput = "";

    /** null stops the statistics. */
    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    /** Logs the output of the last command at the given android.util.Log priority. */
    public static void printLastCommandOutput(int logPriority) {
        Log.println(logPriority, "mobile-ffmpeg", lastCommandOutput);
    }
}
