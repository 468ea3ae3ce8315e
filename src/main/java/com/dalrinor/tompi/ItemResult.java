/*
 * Plain holder that LiveStreamInfoTask's parse fills field by field from a status line; unset
 * figures stay 0 and the title "".
 */
package com.dalrinor.tompi;

/**
 * What an InfoTask found out about an item: for a live stream its status page's figures and the
 * song on air. empty() is the one "no details" value, and is told apart by reference.
 */
public class ItemResult {

    private static final ItemResult EMPTY = new ItemResult();

    /**
     * 0 when the stream is offline.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle = "";

    public static ItemResult empty() {
        return EMPTY;
    }

    /**
     * Never null.
     */
    public String getTitle() {
        // songTitle is public and may be set to null; that reads here as "".
        return songTitle != null ? songTitle : "";
    }
}
