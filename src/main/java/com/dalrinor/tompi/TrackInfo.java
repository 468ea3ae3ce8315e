package com.dalrinor.tompi;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
