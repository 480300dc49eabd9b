package com.ralvidor.multimedia.model;

/**
 * Video and photo range arrays kept apart, alongside a login page string.
 */
public class ShareMedia {

    public String loginPage;
    public TimeRange[] video;
    public TimeRange[] photo;
}
