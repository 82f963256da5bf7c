package com.melberio.alonalaonwae;

public interface Id3TagListener {
    /** tag is null when the file has none. */
    void onTagRead(Id3Tag tag);
}
