/*
 * Replacement for mobile-ffmpeg's FFmpeg class (the library is not served here): only the members
 * this app calls. It runs Debian's ffmpeg program with the same arguments.
 */
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {

    private static final AtomicLong executionIds = new AtomicLong(3000);
    private static final Pattern SIZE = Pattern.compile("size=\\s*(\\d+)\\s*(k|Ki|M|Mi)?B");

    /** Runs the command and blocks until it ends; the return code is ffmpeg's exit code. */
    public static int execute(String[] arguments) {
        return run(arguments);
    }

    /** Runs the command on its own thread and hands the return code to callback. */
    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long executionId = executionIds.incrementAndGet();
        new Thread(() -> callback.apply(executionId, run(arguments))).start();
        return executionId;
    }

    private static int run(String[] arguments) {
        List<String> command = new ArrayList<>();
        // mobile-ffmpeg runs FFmpeg inside the app through its native library; this starts the
        // ffmpeg program on the PATH instead.
        command.add("ffmpeg");
        for (String argument : arguments) {
            command.add(argument);
        }
        StringBuilder output = new StringBuilder();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                output.append(line).append('\n');
                Matcher matcher = SIZE.matcher(line);
                StatisticsCallback statisticsCallback = Config.statisticsCallback;
                if (matcher.find() && statisticsCallback != null) {
                    long size = Long.parseLong(matcher.group(1));
                    String unit = matcher.group(2);
                    size *= unit == null ? 1 : unit.startsWith("M") ? 1024 * 1024 : 1024;
                    statisticsCallback.apply(new Statistics(size));
                }
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e).append('\n');
            return 1;
        } finally {
            Config.lastCommandOutput = output.toString();
        }
    }
}
