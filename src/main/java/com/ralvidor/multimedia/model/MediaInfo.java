/*
 * Holds a file path, mime type and resolution, plus duration and size each as a long and as a
 * string.
 */
package com.ralvidor.multimedia.model;

public class MediaInfo {

    public long lDuration;
    public String duration;
    public String filePath;
    public String size;
    public String mimeType;
    public String resolution;
    public long lSize = 0;

}
