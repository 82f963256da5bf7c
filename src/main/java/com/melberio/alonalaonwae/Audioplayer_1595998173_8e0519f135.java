package com.melberio.alonalaonwae;

import android.content.Intent;

/**
 * The player screen of the playlist that Audioplayer_1595998173_8e0519f135_PlaylistManager loads.
 */
public class Audioplayer_1595998173_8e0519f135 extends AudioplayerActivity {
    String statusMessage;
    String trackGenre = "";
    String trackLocation = "";

    public Audioplayer_1595998173_8e0519f135() {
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
        startTrackInfoLookup(item, new Audioplayer_1595998173_8e0519f135$16(this, item),
                new Audioplayer_1595998173_8e0519f135$19(this));
    }

    @Override
    void showTrackDetails(AudioItem item, TrackDetails details) {
        if (details.file == null) {
            new Audioplayer_1595998173_8e0519f135$18(this, item).run();
        } else {
            new Audioplayer_1595998173_8e0519f135$17(this, item).onTagRead(details.tag);
        }
    }

    @Override
    String[] trackInfoFields() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation};
    }
}
