package com.melberio.alonalaonwae;

import android.content.Intent;

/**
 * The player screen of the playlist that Audioplayer_1595999127_f3f3604983_PlaylistManager loads.
 */
public class Audioplayer_1595999127_f3f3604983 extends AudioplayerActivity {
    String lastErrorMessage;
    String trackGenre = "";
    String trackFile = "";

    public Audioplayer_1595999127_f3f3604983() {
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
        startTrackInfoLookup(item, new Audioplayer_1595999127_f3f3604983$16(this, item),
                new Audioplayer_1595999127_f3f3604983$19(this));
    }

    @Override
    void showTrackDetails(AudioItem item, TrackDetails details) {
        if (details.file == null) {
            new Audioplayer_1595999127_f3f3604983$18(this, item).run();
        } else {
            new Audioplayer_1595999127_f3f3604983$17(this, item).onTagRead(details.tag);
        }
    }

    @Override
    String[] trackInfoFields() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackFile};
    }
}
