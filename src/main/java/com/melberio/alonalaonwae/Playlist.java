/*
 * Holds a playlist's metadata and tracks, plus two helpers. The loader saves a playlist as one
 * JSON object in an app-private file and reads it back. The builder assembles a playlist from
 * parallel arrays. The loader's state moves to LOADING or SAVING and then to LOADED, SAVED or
 * FAILED, but a CANCELLED set by another thread while it runs is kept. readPlaylist parses the
 * JSON that open() stored, so it works only after a successful open(). A builder takes addTracks
 * and its public metadata fields, then build().
 */
package com.melberio.alonalaonwae;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String author;
    public String artist;
    public String description;
    public String language;
    public String category;
    public String location;
    public String albumArt;
    public String imageFile;
    public String coverImage;
    /**
     * The reference is final but the list is not; readPlaylist and addTracks append to it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Writes a playlist to an app-private JSON file with the time it was saved, and reads it back.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Set to CANCELLED by the managers from another thread. */
        public volatile LoaderState state = LoaderState.IDLE;

        /** When the file that open() read was saved. */
        public long timestampMillis;

        /**
         * Given only through the one-argument constructor, and read only by write().
         */
        private Playlist playlist;
        /**
         * The parsed file that open() keeps for readPlaylist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the file and its timestamp; FileNotFoundException when there is none, IOException
         * when it is broken.
         */
        public void open(Context context, String filename) throws IOException {
            // isLoading() is true from here until finish runs.
            state = LoaderState.LOADING;
            // openFileInput throws FileNotFoundException, which is an IOException, when the app
            // has no private file of this name.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, matching the bytes that write() produces.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without savedAt, or with a value that cannot become a long, throws
                // JSONException, which is wrapped below.
                timestampMillis = json.getLong("savedAt");
            } catch (IOException | JSONException e) {
                finish(LoaderState.FAILED);
                // State is set to FAILED first, and a JSONException is wrapped so callers catch a
                // single IOException type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Reached only on success, after try-with-resources has closed the stream.
            finish(LoaderState.LOADED);
        }

        /** The playlist of the file that open() read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                // In Android's org.json, put with a null value removes the key, so null fields
                // that write() saved are absent here and come back null through this fallback.
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.title = json.optString("title", null);
                result.author = json.optString("author", null);
                result.artist = json.optString("artist", null);
                result.description = json.optString("description", null);
                result.language = json.optString("language", null);
                result.category = json.optString("category", null);
                result.location = json.optString("location", null);
                result.albumArt = json.optString("albumArt", null);
                result.imageFile = json.optString("imageFile", null);
                result.coverImage = json.optString("coverImage", null);
                // tracks is required: if it is absent, getJSONArray throws and the error surfaces
                // as an IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track is rebuilt from the same four keys that write() stores.
                    result.tracks.add(new AudioItem(track.optString("location", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("trackType", null)));
                }
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            // MODE_PRIVATE replaces any earlier file of this name, and only this app can read it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // savedAt is the write time in epoch milliseconds, which open() later exposes as
                // timestampMillis.
                JSONObject file = new JSONObject()
                        .put("savedAt", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("author", playlist.author)
                        .put("artist", playlist.artist)
                        .put("description", playlist.description)
                        .put("language", playlist.language)
                        .put("category", playlist.category)
                        .put("location", playlist.location)
                        .put("albumArt", playlist.albumArt)
                        .put("imageFile", playlist.imageFile)
                        .put("coverImage", playlist.coverImage);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("location", item.location)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("trackType", item.trackType));
                }
                // The whole object, tracks included, is serialized and written at once as UTF-8
                // bytes.
                out.write(file.put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                finish(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish(LoaderState.SAVED);
        }

        /** A cancel that came in meanwhile stays. */
        private void finish(LoaderState end) {
            // Without this check, a cancel arriving during open() or write() would be overwritten
            // by the result, and isCancelled() would never be seen.
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }
    }

    /**
     * Makes a playlist from a playlist's metadata and the tracks given to addTracks.
     */
    public static class PlaylistBuilder {
        public String title;
        public String author;
        public String artist;
        public String description;
        public String language;
        public String category;
        public String location;
        public String albumArt;
        public String imageFile;
        public String coverImage;

        /**
         * build() returns this same instance, not a copy.
         */
        private final Playlist playlist = new Playlist();
        /**
         * These flags are volatile so that another thread can cancel the builder or poll its state
         * while addTracks runs.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        /** The name also serves as the title until one is set. */
        public PlaylistBuilder(String id, String name) {
            playlist.id = id;
            playlist.name = name;
            title = name;
        }

        public boolean isPending() {
            // Also true again after addTracks returns, because only build() sets done; false once
            // cancelled or built.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // The addTracks loop reads this between tracks; tracks already added stay.
            cancelled = true;
        }

        /** One track per file; a cancel stops it between tracks. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            // The arrays are parallel: index i of each describes files[i], so every other array
            // must be at least as long as files.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Cleared when the loop ends, cancelled or not, so isRunning() is false after this
            // returns.
            running = false;
            return this;
        }

        public Playlist build() {
            // Metadata is copied only here, so fields changed after build() do not reach the
            // playlist unless build() runs again.
            playlist.title = title;
            playlist.author = author;
            playlist.artist = artist;
            playlist.description = description;
            playlist.language = language;
            playlist.category = category;
            playlist.location = location;
            playlist.albumArt = albumArt;
            playlist.imageFile = imageFile;
            playlist.coverImage = coverImage;
            // After this, isPending() stays false.
            done = true;
            return playlist;
        }
    }
}
