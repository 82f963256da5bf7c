package com.melberio.alonalaonwae;

import android.content.Intent;

/**
 * The player screen of the playlist that Audioplayer_1595998842_ef7f490c33_PlaylistManager loads.
 */
public class Audioplayer_1595998842_ef7f490c33 extends AudioplayerActivity {
    String trackInfoError;
    String trackYear = "";
    String trackDescription = "";

    public Audioplayer_1595998842_ef7f490c33() {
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
        return Audioplayer_1595998842_ef7f490c33_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1595998842_ef7f490c33_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void lookUpTrackInfo(AudioItem item) {
        startTrackInfoLookup(item, new Audioplayer_1595998842_ef7f490c33$16(this, item),
                new Audioplayer_1595998842_ef7f490c33$19(this));
    }

    @Override
    void showTrackDetails(AudioItem item, TrackDetails details) {
        if (details.file == null) {
            new Audioplayer_1595998842_ef7f490c33$18(this, item).run();
        } else {
            new Audioplayer_1595998842_ef7f490c33$17(this, item).onTagRead(details.tag);
        }
    }

    @Override
    String[] trackInfoFields() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription};
    }
}
