/*
 * Immutable track data; the player screens label a cell with the title and treat location as a
 * local file path for the tag lookup.
 */
package com.melberio.alonalaonwae;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String location;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String location, String title, String description, String trackType) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
