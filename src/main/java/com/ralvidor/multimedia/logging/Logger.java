/*
 * Static logging calls that take a tag and a message. Each of the four bodies is empty, so a call
 * prints and stores nothing.
 */
package com.ralvidor.multimedia.logging;

/**
 * 日志类
 */
public class Logger {

    public static void logInfo(String tag, String message) {
    }

    public static void logWarning(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }

    public static void logDebug(String tag, String message) {
    }
}
