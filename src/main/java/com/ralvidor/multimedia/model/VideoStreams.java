package com.ralvidor.multimedia.model;

/**
 * Four independent TimeRange arrays. Any of them is null if never assigned.
 */
public class VideoStreams {

    public TimeRange[] region;
    public TimeRange[] dash;
    public TimeRange[] hd;
    public TimeRange[] sd;

}
