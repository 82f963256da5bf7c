package com.melberio.alonalaonwae;

/**
 * Keeps the playlist that the playlist managers last loaded or expanded.
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
