package com.ralvidor.multimedia.model;

/**
 * Start and end stay raw strings. Nothing here parses or orders them.
 */
public class TimeRange {

    public String start;
    public String end;
}
