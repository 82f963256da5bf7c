/*
 * Shared player screen logic; a subclass supplies resource ids, the playlist file name, its
 * playlist manager's hooks and its track-info listeners. onCreate registers for the manager's
 * three playlist broadcasts and asks it to load; NOT_LOADED leads to expandPlaylist, and the
 * others refill the grid. A tap clears trackInfoLoaded, opens dialog 3 and runs one
 * TrackInfoLookup at a time. The lookup's result goes to the subclass listeners, which fill the
 * track fields and show dialog 2.
 */
package com.melberio.alonalaonwae;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen of one playlist: it loads the playlist through the screen's playlist manager
 * (expanding and saving the shipped one when there is no saved file), lists its tracks and shows a
 * tapped track's info (dialog 2, with dialog 3 while the lookup runs).
 */
abstract class AudioplayerActivity extends Activity {
    private static final String EXTRA = "com.melberio.alonalaonwae.PlaylistManager.extra.";

    /**
     * Shared with the subclass listeners, which overwrite them before dialog 2 is shown;
     * trackInfoFields decides which appear and in what order.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackComment = "";
    /**
     * Cleared on each tap and set by the subclass once the fields hold the tapped track.
     */
    boolean trackInfoLoaded;

    /** The running track info lookup, if any. */
    TrackInfoLookup trackInfoLookup;

    private final int titleId;
    private final int playlistId;
    /**
     * Four ids in the order files, titles, descriptions, types, read by index in expandPlaylist.
     */
    private final int[] trackArrayIds;
    private final String playlistFile;
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until dialog 2 is built and again after resetTrackInfoDialog.
     */
    private TextView[] trackInfoViews;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A NOT_LOADED action starts the expansion; any other action, so LOADED or EXPANDED,
            // refreshes the grid from currentPlaylist().
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                adapter.show(currentPlaylist());
            }
        }
    };

    /**
     * @param trackArrayIds the string arrays of the tracks' files, titles, descriptions and types
     */
    AudioplayerActivity(int titleId, int playlistId, int[] trackArrayIds, String playlistFile) {
        this.titleId = titleId;
        this.playlistId = playlistId;
        this.trackArrayIds = trackArrayIds;
        this.playlistFile = playlistFile;
    }

    /** The screen's playlist manager's getActionPrefix(). */
    abstract String actionPrefix();

    abstract Intent loadIntent(String filename);

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** Starts the lookup with the screen's listeners. */
    abstract void lookUpTrackInfo(AudioItem item);

    /** Shows dialog 2 with the details' tag, or with the item's own fields when there is no file. */
    abstract void showTrackDetails(AudioItem item, TrackDetails details);

    /** Title, artist, album, genre or year, comment, and location or description. */
    abstract String[] trackInfoFields();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(titleId);
        RecyclerView trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);
        setContentView(trackList);

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED"}) {
            filter.addAction(actionPrefix() + "broadcast." + name);
        }
        // Broadcasts that carry CATEGORY_DEFAULT match only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered first, so a reply sent quickly by the load service is not
        // lost.
        startService(loadIntent(playlistFile));
    }

    @Override
    protected void onDestroy() {
        // Unregistering and cancelling stop a late playlist reply or lookup result from reaching a
        // destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        cancelTrackInfoLookup();
        super.onDestroy();
    }

    /** Makes the shipped playlist the current one and has the manager expand and save it. */
    private void expandPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = getString(playlistId);
        playlist.name = getString(titleId);
        playlist.title = playlist.name;
        // Made current before the request goes out, so the grid can show it through
        // currentPlaylist() once the manager answers.
        setCurrentPlaylist(playlist);
        // Same target as the load intent, with only the action changed to the manager's
        // action.EXPAND.
        Intent expand = loadIntent(playlistFile).setAction(actionPrefix() + "action.EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", trackArrayIds[0]);
        expand.putExtra(EXTRA + "TITLES_RES_ID", trackArrayIds[1]);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrayIds[2]);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrayIds[3]);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    void onTrackTapped(AudioItem item) {
        // Dialog 3 opens before the lookup starts, so the lookup's result finds dialog 3 to close.
        trackInfoLoaded = false;
        showDialog(3);
        lookUpTrackInfo(item);
    }

    void startTrackInfoLookup(AudioItem item, PlaylistCallbacks.Listener listener, Runnable onFailure) {
        // One lookup at a time: a new tap cancels the older one, so its late result cannot
        // overwrite the newer track.
        cancelTrackInfoLookup();
        trackInfoLookup = new TrackInfoLookup(item.location, listener, onFailure);
        trackInfoLookup.execute();
    }

    void cancelTrackInfoLookup() {
        if (trackInfoLookup != null) {
            // A cancelled AsyncTask skips onPostExecute, so neither the listener nor onFailure
            // runs for it.
            trackInfoLookup.cancel(true);
            trackInfoLookup = null;
        }
    }

    void updateTrackInfoViews() {
        if (trackInfoViews != null) {
            // The views were sized from trackInfoFields() when dialog 2 was made, so that length
            // must not change between calls.
            String[] fields = trackInfoFields();
            for (int i = 0; i < fields.length; i++) {
                trackInfoViews[i].setText(fields[i]);
            }
        }
    }

    /** Drops dialog 2, so that it is made anew. */
    void resetTrackInfoDialog() {
        // showDialog reuses a dialog it already made; removing it sends the next showDialog(2)
        // back through onCreateDialog for new views.
        removeDialog(2);
        trackInfoViews = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            // Backing out of the progress dialog cancels the lookup, so no result arrives after
            // it.
            progress.setOnCancelListener(dialog -> cancelTrackInfoLookup());
            return progress;
        }
        if (id == 2) {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            trackInfoViews = new TextView[trackInfoFields().length];
            for (int i = 0; i < trackInfoViews.length; i++) {
                trackInfoViews[i] = new TextView(this);
                layout.addView(trackInfoViews[i]);
            }
            // Fresh views are filled at once from the fields the listeners have just set.
            updateTrackInfoViews();
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Other ids fall back to Activity's default.
        return super.onCreateDialog(id);
    }

    /** One cell a track, showing its title; a tap shows its info. */
    final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<AudioItem> tracks = new ArrayList<>();

        void show(Playlist playlist) {
            // The list is replaced; a null playlist empties the grid.
            tracks.clear();
            if (playlist != null) {
                tracks.addAll(playlist.tracks);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            cell.setPadding(24, 24, 24, 24);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Rebound on every bind, as recycled cells show other positions.
            holder.itemView.setOnClickListener(view -> onTrackTapped(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Reads a track's local MP3 file and its ID3 tag off the main thread, and reports on it.
     */
    static final class TrackInfoLookup extends AsyncTask<Void, Void, TrackDetails> {
        private final String location;
        private final PlaylistCallbacks.Listener listener;
        private final Runnable onFailure;
        private String error;

        TrackInfoLookup(String location, PlaylistCallbacks.Listener listener, Runnable onFailure) {
            this.location = location;
            this.listener = listener;
            this.onFailure = onFailure;
        }

        @Override
        protected TrackDetails doInBackground(Void... none) {
            File file = new File(location);
            // Anything but an existing regular file, such as a remote address, gives details with
            // no file and no tag instead of an error.
            if (!file.isFile()) {
                return new TrackDetails(null, null);
            }
            try {
                Mp3File mp3 = new Mp3File(file.getPath());
                // In mp3agic ID3v2 extends ID3v1, so either tag fits; a file with neither yields a
                // null Id3Tag.
                ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
                return new TrackDetails(file, tag == null ? null
                        : new Id3Tag(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription(), tag.getYear()));
            } catch (IOException | UnsupportedTagException | InvalidDataException | IllegalArgumentException e) {
                // mp3agic throws IllegalArgumentException for a file too short to hold a tag.
                error = e.toString();
                // null marks failure for onPostExecute, with the exception text kept in error.
                return null;
            }
        }

        @Override
        protected void onPostExecute(TrackDetails details) {
            // Runs on the main thread; a failure reports code -1 to the listener and then runs
            // onFailure.
            if (details != null) {
                listener.onLoaded(details);
            } else {
                listener.onError(error, -1);
                onFailure.run();
            }
        }
    }
}
