/*
 * Connects the shared player screen to Audioplayer_1595998842_ef7f490c33_PlaylistManager and this
 * playlist's resources, showing year and description in track info. TrackDetailsListener passes a
 * finished lookup to showTrackDetails. That picks UntaggedTrackInfo when no file was found and
 * TrackTagListener otherwise; each fills the fields, rebuilds dialog 2 and shows it.
 * TrackInfoFailure only closes dialog 3 and warns by toast.
 */
package com.melberio.alonalaonwae;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of the playlist that Audioplayer_1595998842_ef7f490c33_PlaylistManager loads.
 */
public class Audioplayer_1595998842_ef7f490c33 extends AudioplayerActivity {
    /**
     * Error text from the listener for codes -1 and -3; a failed TrackInfoLookup always reports
     * -1.
     */
    String trackInfoError;
    String trackYear = "";
    String trackDescription = "";

    public Audioplayer_1595998842_ef7f490c33() {
        // Array order must match expandPlaylist's indexes: files, titles, descriptions, track
        // types.
        super(R.string.title_1595998842, R.string.playlist_id_1595998842, new int[] {R.array.files_1595998842,
                R.array.titles_1595998842, R.array.descriptions_1595998842, R.array.track_types_1595998842},
                "playlist_1595998842.json");
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1595998842_ef7f490c33_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1595998842_ef7f490c33_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        // Uses the manager's getCurrentPlaylist/setCurrentPlaylist pair; the grid and
        // expandPlaylist both go through these hooks.
        return Audioplayer_1595998842_ef7f490c33_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1595998842_ef7f490c33_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void lookUpTrackInfo(AudioItem item) {
        // Both helpers are new on each tap, tied to this activity and, for the listener, the
        // tapped item.
        startTrackInfoLookup(item, new TrackDetailsListener(this, item),
                new TrackInfoFailure(this));
    }

    @Override
    void showTrackDetails(AudioItem item, TrackDetails details) {
        // A null file means the location was not a local file; a file without a tag still goes to
        // TrackTagListener with a null tag.
        if (details.file == null) {
            new UntaggedTrackInfo(this, item).run();
        } else {
            new TrackTagListener(this, item).onTagRead(details.tag);
        }
    }

    @Override
    String[] trackInfoFields() {
        // Dialog 2's views are sized from this array, so its six entries set the dialog's layout;
        // description comes last, and location is not shown.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription};
    }

    static final class TrackDetailsListener implements PlaylistCallbacks.Listener {
        final Audioplayer_1595998842_ef7f490c33 activity;
        final AudioItem item;

        TrackDetailsListener(Audioplayer_1595998842_ef7f490c33 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackDetails details) {
            // Called from TrackInfoLookup.onPostExecute on the main thread, so dialogs can be
            // touched.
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

    static final class TrackTagListener implements Id3TagListener {
        final Audioplayer_1595998842_ef7f490c33 activity;
        final AudioItem item;

        TrackTagListener(Audioplayer_1595998842_ef7f490c33 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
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
                // Year comes from the tag as given; genre is read by the lookup but not shown by
                // this screen.
                activity.trackYear = id3Tag.year;
            } else {
                // Without a tag the fields are blanked rather than left holding the previous track's
                // values.
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            activity.trackComment = "";
            // The description comes from the playlist item, not the tag, so it is set whether or
            // not a tag exists.
            activity.trackDescription = item.description;
            // Reaches the old dialog's views, if any; they are dropped just after, and the rebuilt
            // dialog reads these fields.
            activity.updateTrackInfoViews();
            // Views are updated first; trackInfoLoaded becomes true only after they hold this item's
            // data.
            activity.trackInfoLoaded = true;
            activity.resetTrackInfoDialog();
            activity.showDialog(2);
        }
    }

    static final class UntaggedTrackInfo implements Runnable {
        final Audioplayer_1595998842_ef7f490c33 activity;
        final AudioItem item;

        UntaggedTrackInfo(Audioplayer_1595998842_ef7f490c33 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fallback with only the item's own title and description; every tag field is cleared so
            // nothing stale is shown.
            activity.removeDialog(3);
            activity.cancelTrackInfoLookup();
            // The reset comes before the fields here, so the update below finds no views and
            // dialog 2 is filled on creation.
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

    /**
     * Leaves the track fields untouched; the previous track's values remain until a lookup
     * succeeds.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1595998842_ef7f490c33 activity;

        TrackInfoFailure(Audioplayer_1595998842_ef7f490c33 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
