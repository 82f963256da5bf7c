package com.melberio.alonalaonwae;

final class Audioplayer_1595998842_ef7f490c33$16 implements PlaylistCallbacks.Listener {
    final Audioplayer_1595998842_ef7f490c33 activity;
    final AudioItem item;

    Audioplayer_1595998842_ef7f490c33$16(Audioplayer_1595998842_ef7f490c33 audioplayer_1595998842_ef7f490c33, AudioItem audioItem) {
        activity = audioplayer_1595998842_ef7f490c33;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackDetails details) {
        activity.showTrackDetails(item, details);
    }

    @Override
    public final void onError(String error, int statusCode) {
        // Only status codes -1 and -3 keep the error text; other failures are ignored by this
        // listener.
        if (statusCode == -1 || statusCode == -3) {
            activity.trackInfoError = error;
        }
    }
}
