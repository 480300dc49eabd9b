package com.ralvidor.multimedia.model;

/**
 * Four independent MarkerPair arrays. Any of them is null if never assigned.
 */
public class VideoStreams {

    public MarkerPair[] region;
    public MarkerPair[] dash;
    public MarkerPair[] hd;
    public MarkerPair[] sd;

}
