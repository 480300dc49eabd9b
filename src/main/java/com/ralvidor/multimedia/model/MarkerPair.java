/*
 * Two strings, start and end, both null until assigned.
 */
package com.ralvidor.multimedia.model;

public class MarkerPair {

    public String start;
    public String end;
}
