package com.melberio.alonalaonwae;

final class Audioplayer_1595998842_ef7f490c33$18 implements Runnable {
    final Audioplayer_1595998842_ef7f490c33 activity;
    final AudioItem item;

    Audioplayer_1595998842_ef7f490c33$18(Audioplayer_1595998842_ef7f490c33 audioplayer_1595998842_ef7f490c33, AudioItem audioItem) {
        activity = audioplayer_1595998842_ef7f490c33;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with only the item's own title and description; every tag field is cleared so
        // nothing stale is shown.
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        activity.resetTrackInfoDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfoViews();
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
