package com.melberio.alonalaonwae;

final class Audioplayer_1595998842_ef7f490c33$17 implements Id3TagListener {
    final Audioplayer_1595998842_ef7f490c33 activity;
    final AudioItem item;

    Audioplayer_1595998842_ef7f490c33$17(Audioplayer_1595998842_ef7f490c33 audioplayer_1595998842_ef7f490c33, AudioItem audioItem) {
        activity = audioplayer_1595998842_ef7f490c33;
        item = audioItem;
    }

    @Override
    public final void onTagRead(Id3Tag id3Tag) {
        // Dialog 3 is removed and the lookup cancelled before dialog 2 is shown, so the two do not
        // both stay open.
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        activity.trackTitle = item.title;
        if (id3Tag != null) {
            activity.trackArtist = id3Tag.artist;
            activity.trackAlbum = id3Tag.album;
            activity.trackYear = id3Tag.year;
        } else {
            // Without a tag the fields are blanked rather than left holding the previous track's
            // values.
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfoViews();
        // Views are updated first; trackInfoLoaded becomes true only after they hold this item's
        // data.
        activity.trackInfoLoaded = true;
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }
}
