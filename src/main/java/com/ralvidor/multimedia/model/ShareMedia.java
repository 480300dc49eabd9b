/*
 * A page string with video and photo arrays of MarkerPair entries.
 */
package com.ralvidor.multimedia.model;

public class ShareMedia {

    public String loginPage;
    public MarkerPair[] video;
    public MarkerPair[] photo;
}
