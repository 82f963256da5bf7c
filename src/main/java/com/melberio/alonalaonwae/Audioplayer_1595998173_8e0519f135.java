/*
 * Connects the shared player screen to Audioplayer_1595998173_8e0519f135_PlaylistManager and this
 * playlist's resources, and shows genre and location in track info. A lookup result reaches
 * TrackDetailsListener, which calls showTrackDetails. A result with no file goes to
 * UntaggedTrackInfo and one with a file to TrackTagListener; both set the activity's fields,
 * rebuild dialog 2 and show it. A failed lookup ends in TrackInfoFailure.
 */
package com.melberio.alonalaonwae;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of the playlist that Audioplayer_1595998173_8e0519f135_PlaylistManager loads.
 */
public class Audioplayer_1595998173_8e0519f135 extends AudioplayerActivity {
    /**
     * Holds lookup error text; TrackInfoLookup reports every failure with code -1, which
     * TrackDetailsListener keeps here.
     */
    String statusMessage;
    String trackGenre = "";
    String trackLocation = "";

    public Audioplayer_1595998173_8e0519f135() {
        // The arrays follow the files, titles, descriptions, types order that expandPlaylist reads
        // by index; the json name is the file the screen asks the manager to load.
        super(R.string.title_1595998173, R.string.playlist_id_1595998173, new int[] {R.array.files_1595998173,
                R.array.titles_1595998173, R.array.descriptions_1595998173, R.array.track_types_1595998173},
                "playlist_1595998173.json");
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1595998173_8e0519f135_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1595998173_8e0519f135_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1595998173_8e0519f135_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1595998173_8e0519f135_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void lookUpTrackInfo(AudioItem item) {
        // New listeners on each tap capture the tapped item, so the fields always describe the
        // track whose lookup finished.
        startTrackInfoLookup(item, new TrackDetailsListener(this, item),
                new TrackInfoFailure(this));
    }

    @Override
    void showTrackDetails(AudioItem item, TrackDetails details) {
        // A file with no tag still takes the tag path, where a null tag blanks artist, album and
        // genre.
        if (details.file == null) {
            new UntaggedTrackInfo(this, item).run();
        } else {
            new TrackTagListener(this, item).onTagRead(details.tag);
        }
    }

    @Override
    String[] trackInfoFields() {
        // Dialog 2 gets one view per field in this order, with location last; the item's
        // description is not shown here.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation};
    }

    static final class TrackDetailsListener implements PlaylistCallbacks.Listener {

        @Override
        public final void onLoaded(TrackDetails result) {
            activity.showTrackDetails(item, result);
        }

        @Override
        public final void onError(String s, int i) {
            // Only codes -3 and -1 replace the activity's status message; others are ignored.
            if (i == -3 || i == -1) {
                activity.statusMessage = s;
            }
        }

        final Audioplayer_1595998173_8e0519f135 activity;
        final AudioItem item;

        TrackDetailsListener(Audioplayer_1595998173_8e0519f135 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Fills the fields from a possibly null tag and shows a freshly built dialog 2.
     */
    static final class TrackTagListener implements Id3TagListener {

        @Override
        public final void onTagRead(Id3Tag info) {
            // The progress dialog closes before fields are filled; a null info leaves artist, album
            // and genre empty instead of stale.
            activity.removeDialog(3);
            activity.cancelTrackInfoLookup();
            activity.trackTitle = item.title;
            if (info != null) {
                activity.trackArtist = info.artist;
                activity.trackAlbum = info.album;
                activity.trackGenre = info.genre;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
            }
            activity.trackComment = "";
            activity.trackLocation = item.location;
            // This update reaches the old dialog's views, if any; the reset then drops them, and
            // onCreateDialog fills new ones from the same fields.
            activity.updateTrackInfoViews();
            // The flag is set before the dialog opens so dialog creation sees loaded data.
            activity.trackInfoLoaded = true;
            activity.resetTrackInfoDialog();
            activity.showDialog(2);
        }

        final Audioplayer_1595998173_8e0519f135 activity;
        final AudioItem item;

        TrackTagListener(Audioplayer_1595998173_8e0519f135 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Taken when the lookup found no local file: title and location only.
     */
    static final class UntaggedTrackInfo implements Runnable {

        @Override
        public final void run() {
            // Fallback when no info is available: only title and location are kept, the rest cleared.
            activity.removeDialog(3);
            activity.cancelTrackInfoLookup();
            activity.resetTrackInfoDialog();
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            activity.trackLocation = item.location;
            // After the reset above, trackInfoViews is null, so this call does nothing; the new
            // dialog reads the fields when created.
            activity.updateTrackInfoViews();
            activity.trackInfoLoaded = true;
            activity.showDialog(2);
        }

        final Audioplayer_1595998173_8e0519f135 activity;
        final AudioItem item;

        UntaggedTrackInfo(Audioplayer_1595998173_8e0519f135 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * The track fields keep the previous track's values; only dialog 3 and the toast are handled
     * here.
     */
    static final class TrackInfoFailure implements Runnable {

        @Override
        public final void run() {
            // Dialog 3 is closed before the toast so the failure is not hidden behind it.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1595998173_8e0519f135 activity;

        TrackInfoFailure(Audioplayer_1595998173_8e0519f135 activity) {
            this.activity = activity;
        }
    }
}
