package com.melberio.alonalaonwae;

/**
 * Callbacks of a track info lookup.
 */
public interface PlaylistCallbacks {
    interface Listener {
        /** The lookup found the track; details has no file when its location names no local file. */
        void onLoaded(TrackDetails details);

        /** The lookup failed with the message and a status code (-1: the file can't be read). */
        void onError(String message, int statusCode);
    }
}
