/*
 * Turns time values into text. formatTimestamp and formatSeconds render a millisecond or second
 * count as clock-style text. The two current-time methods print the present moment, one in the
 * device's default zone and one in GMT. All methods are static and independent.
 */
package com.ralvidor.multimedia.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormatter {
    /**
     * Builds HH:MM:SS,mmm from milliseconds, the same layout as SRT subtitle timestamps. Hours do
     * not wrap at 24 and are not padded beyond two digits. Example: 3723004 gives 1 hour, 2
     * minutes, 3 seconds and 4 ms, printed as 01:02:03,004.
     */
    public static String formatTimestamp(long timestamp) {
        StringBuilder time = new StringBuilder();
        long milliseconds = timestamp % 1000;
        long seconds = (timestamp / 1000);
        long hours = seconds / 3600;
        seconds = seconds - (hours * 3600);
        long minutes = seconds / 60;
        seconds = seconds - (minutes * 60);
        if (hours < 10) {
            time.append("0");
        }
        time.append(hours).append(":");
        if (minutes < 10) {
            time.append("0");
        }
        time.append(minutes).append(":");
        if (seconds < 10) {
            time.append("0");
        }
        time.append(seconds).append(",");
        // Pads milliseconds to three digits, so 4 becomes 004 and 45 becomes 045.
        if (milliseconds > 99) {
            time.append(milliseconds);
        } else if (milliseconds > 9){
            time.append("0").append(milliseconds);
        }else{
            time.append("00").append(milliseconds);
        }
        return time.toString();
    }

    public static String currentDateTime() {
        String currentDateTime;
        try {
            // Uses the default locale and time zone; if formatting throws, epoch milliseconds are
            // returned as text.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date myDate = new Date();
            currentDateTime = df.format(myDate);
        } catch (Exception ex) {
            ex.printStackTrace();
            currentDateTime = "" + System.currentTimeMillis();
        }
        return currentDateTime;
    }

    public static String currentGmtDateTime() {
        // Locale.US keeps the digits Western whatever the device locale is, and the zone is fixed
        // to GMT to match the literal suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    /**
     * Produces minutes and seconds, each padded to two digits. Hours are prefixed, unpadded, only
     * when there is at least one hour. Negative input returns an empty string. Example: 3725 gives
     * 1 hour and 125 seconds left, so 1:02:05; 65 gives 01:05.
     */
    public static String formatSeconds(int seconds){
        String formattedTime = "";
        if(seconds<0){
            return formattedTime;
        }
        int remainingSecs = 0;
        int hours = seconds / 3600;

        if(hours>0) {
            formattedTime = hours + ":";
            remainingSecs = seconds % 3600;
        }
        else{
            remainingSecs = seconds;
        }
        int minutes = remainingSecs / 60;

        int secs = remainingSecs % 60;

        if (minutes < 10) {
            formattedTime+="0";
        }
        formattedTime += minutes;
        if (secs < 10) {
            formattedTime+=":0";
        }
        else{
            formattedTime+=":";
        }
        formattedTime += secs;
        return formattedTime;
    }

}
