package com.melberio.alonalaonwae;

import java.io.File;

/**
 * What a track info lookup found: the track's local file, if any, and its ID3 tag, if it has one.
 */
public class TrackDetails {
    public final File file;
    public final Id3Tag tag;

    public TrackDetails(File file, Id3Tag tag) {
        this.file = file;
        this.tag = tag;
    }
}
