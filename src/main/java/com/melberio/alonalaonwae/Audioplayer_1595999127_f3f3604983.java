/*
 * Ties the shared player screen to one playlist. The constructor gives the base class this
 * playlist's title, id, resource arrays and JSON file name, and the overrides send loading and the
 * current playlist to Audioplayer_1595999127_f3f3604983_PlaylistManager's static members. A track
 * info lookup is answered by the nested helpers: TrackDetailsListener passes found details to
 * showTrackDetails, which fills the track fields from the ID3 tag or, with no local file, with
 * blanks. TrackInfoFailure, also handed to startTrackInfoLookup, instead removes the dialog and
 * shows a toast. Both fill paths set the fields before updateTrackInfoViews and mark
 * trackInfoLoaded before showing the dialog.
 */
package com.melberio.alonalaonwae;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of the playlist that Audioplayer_1595999127_f3f3604983_PlaylistManager loads.
 */
public class Audioplayer_1595999127_f3f3604983 extends AudioplayerActivity {
    /**
     * Only TrackDetailsListener.onError sets it, for codes -1 and -3; this class never clears it,
     * so it keeps the last such message across lookups.
     */
    String lastErrorMessage;
    /**
     * Empty until a lookup fills it; both fill paths set it, to "" when no tag was read.
     */
    String trackGenre = "";
    String trackFile = "";

    public Audioplayer_1595999127_f3f3604983() {
        // The four arrays reach the base class in this order: files, titles, descriptions, track
        // types.
        super(R.string.title_1595999127, R.string.playlist_id_1595999127, new int[] {R.array.files_1595999127,
                R.array.titles_1595999127, R.array.descriptions_1595999127, R.array.track_types_1595999127},
                "playlist_1595999127.json");
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1595999127_f3f3604983_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1595999127_f3f3604983_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1595999127_f3f3604983_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1595999127_f3f3604983_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void lookUpTrackInfo(AudioItem item) {
        startTrackInfoLookup(item, new TrackDetailsListener(this, item),
                new TrackInfoFailure(this));
    }

    @Override
    void showTrackDetails(AudioItem item, TrackDetails details) {
        // A null file means the item's location names no local file, so there is no tag to read
        // and blanks are shown.
        if (details.file == null) {
            new UntaggedTrackInfo(this, item).run();
        } else {
            // details.tag can still be null when the file has no tag; TrackTagListener then blanks
            // artist, album and genre.
            new TrackTagListener(this, item).onTagRead(details.tag);
        }
    }

    @Override
    String[] trackInfoFields() {
        // Six values in a fixed order; after a lookup the comment is always "", since neither fill
        // path sets one.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackFile};
    }

    static final class TrackDetailsListener implements PlaylistCallbacks.Listener {
        final Audioplayer_1595999127_f3f3604983 outer;
        final AudioItem item;

        TrackDetailsListener(Audioplayer_1595999127_f3f3604983 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackDetails trackInfo) {
            this.outer.showTrackDetails(this.item, trackInfo);
        }

        @Override
        public final void onError(String msg, int code) {
            // Per PlaylistCallbacks, -1 means the file can't be read; for any code but -1 and -3
            // the message is dropped.
            if (code == -3 || code == -1) {
                this.outer.lastErrorMessage = msg;
            }

        }
    }

    static final class TrackTagListener implements Id3TagListener {
        final Audioplayer_1595999127_f3f3604983 outer;
        final AudioItem item;

        TrackTagListener(Audioplayer_1595999127_f3f3604983 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTagRead(Id3Tag trackInfo) {
            this.outer.removeDialog(3);
            this.outer.cancelTrackInfoLookup();
            this.outer.trackTitle = this.item.title;
            if (trackInfo != null) {
                this.outer.trackArtist = trackInfo.artist;
                this.outer.trackAlbum = trackInfo.album;
                this.outer.trackGenre = trackInfo.genre;
            } else {
                this.outer.trackArtist = "";
                this.outer.trackAlbum = "";
                this.outer.trackGenre = "";
            }

            // Id3Tag has no comment field, and its year is not used, so the comment is cleared.
            this.outer.trackComment = "";
            // The file shown is the item's location, not details.file.
            this.outer.trackFile = this.item.location;
            this.outer.updateTrackInfoViews();
            this.outer.trackInfoLoaded = true;
            this.outer.resetTrackInfoDialog();
            this.outer.showDialog(2);
        }
    }

    static final class UntaggedTrackInfo implements Runnable {
        final Audioplayer_1595999127_f3f3604983 outer;
        final AudioItem item;

        UntaggedTrackInfo(Audioplayer_1595999127_f3f3604983 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            this.outer.cancelTrackInfoLookup();
            // Runs resetTrackInfoDialog before the fields are set, unlike the tag listener which runs it after.
            this.outer.resetTrackInfoDialog();
            this.outer.trackTitle = this.item.title;
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
            this.outer.trackComment = "";
            this.outer.trackFile = this.item.location;
            this.outer.updateTrackInfoViews();
            this.outer.trackInfoLoaded = true;
            this.outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1595999127_f3f3604983 outer;

        TrackInfoFailure(Audioplayer_1595999127_f3f3604983 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
