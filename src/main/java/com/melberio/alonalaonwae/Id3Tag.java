package com.melberio.alonalaonwae;

/**
 * The fields of an MP3 file's ID3 tag that the track info shows.
 */
public class Id3Tag {
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    public Id3Tag(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
