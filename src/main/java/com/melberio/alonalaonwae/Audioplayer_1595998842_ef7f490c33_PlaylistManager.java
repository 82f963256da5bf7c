/*
 * Runs playlist work on an IntentService worker thread. It loads a playlist from a file, expands
 * the loaded playlist with tracks from string-array resources, saves it back, and reports each
 * outcome through local broadcasts. Each step records a status, both in a volatile field and in
 * SharedPreferences, so the static readStatus and isXxx helpers can query progress from any
 * context without a service instance. A cancel request is caught in onStartCommand on the main
 * thread, which sets a flag and cancels the current loader and builder while the worker is busy.
 * Expand and save both operate on the static currentPlaylist, which a load, an expand or
 * setCurrentPlaylist must set first.
 */
package com.melberio.alonalaonwae;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595998842_ef7f490c33_PlaylistManager extends IntentService {
    /**
     * NAME prefixes every action and broadcast name and is also the SharedPreferences file name,
     * while EXTRA_NAME prefixes the extras.
     */
    private static final String NAME = "com.melberio.alonalaonwae.Audioplayer_1595998842_ef7f490c33.PlaylistManager";
    private static final String EXTRA_NAME = "com.melberio.alonalaonwae.PlaylistManager";
    public static final String ACTION_LOAD = NAME + ".action.LOAD";
    public static final String ACTION_EXPAND_LOADED_PLAYLIST = NAME + ".action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = NAME + ".action.SAVE";
    public static final String ACTION_CANCEL = NAME + ".action.CANCEL";
    public static final String EXTRA_FILENAME = EXTRA_NAME + ".extra.FILENAME";
    public static final String BROADCAST_PLAYLIST_LOADED = NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_FILES_RESOURCE_ID = EXTRA_NAME + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_NAME + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_NAME + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_NAME + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_NAME + ".extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME + ".extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_EXPANDED = NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = NAME + ".broadcast.ERROR";
    private static final String STATUS_KEY = "STATUS";
    public static final String EXTRA_STATUS = EXTRA_NAME + ".extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME + ".extra.MAX_AGE_MILLISECS";
    /**
     * 86,400,000 ms is 24 hours, used when a load intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a cancel request and never cleared, so every later load or expand handled by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;

    /**
     * The in-memory status starts as UNKNOWN, but nothing is persisted until the first setStatus
     * call.
     */
    public Audioplayer_1595998842_ef7f490c33_PlaylistManager() {
        super("Audioplayer_1595998842_ef7f490c33_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595998842_ef7f490c33_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, because only a positive limit
        // can reject a file, so a file of any age is read.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable or the open was cancelled or
     * failed; each of those paths except cancel also records a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistStore != null) {
            try {
                // now is taken before open, so the time spent opening does not count toward the
                // age.
                long now = System.currentTimeMillis();
                this.playlistStore.open(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    // Example: with a max age of 86,400,000 and a file timestamp 90,000,000 ms
                    // old, age exceeds the limit, so the status becomes STALE and readPlaylist is
                    // never called.
                    long age = now - this.playlistStore.timestampMillis;
                    // A positive max age rejects playlists that are older or dated in the future.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = playlistStore.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent sets currentPlaylist
                    // and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.playlistStore.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                // This clause must stay ahead of the IOException clause, because
                // FileNotFoundException is a subclass and would otherwise never record NOT_FOUND.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, not the service field, and falls back to UNKNOWN when nothing
     * has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            // saveStatus stores status.name(), so valueOf maps the stored string back to the same
            // constant.
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant starts with this string, but the EXTRA_ constants use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return NAME + ".";
    }

    /**
     * Replaces the playlist that later expand and save actions use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore == null) {
                return;
            }

            try {
                this.playlistStore.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                // The early return means the error tail below runs only for rejected input or a
                // failed write.
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field is set before persisting because broadcastError reads this.status to fill
     * EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = this.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus callers see the
                // new status as soon as this returns.
                editor.commit();
            }
        }

    }

    /**
     * Receivers tell cancellation apart from failure only through EXTRA_STATUS, so setStatus must
     * always run before this call. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers each read SharedPreferences afresh, so they reflect the last status that any
     * instance committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent, so the broadcast helpers can
        // rely on broadcastManager being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is loading or saving is marked cancelled, except when the status is SAVING,
        // so a save already in progress is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent broadcast;
            long maxAgeMillisecs;
            Resources res;
            String filename;
            boolean saveAfterBuilding;
            String action = intent.getAction();
            String playlistId;
            // Intents are handled one at a time on the worker thread, in the order they arrive.
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file is opened, so isLoadingOrExpanding reports
                // true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is detected from any of three sources: the flag, the loader
                    // state or the builder state. Any of them leads to CANCELLED_LOADING, even if
                    // a playlist was already read.
                    if (!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on this success path, so a failed or
                            // stale load keeps the previous playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded. For example, a
                            // file rejected by age arrives with STALE and a missing file with
                            // NOT_FOUND.
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }

                        return;
                    }

                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // Reached when the filename extra is null or empty.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            } else if (ACTION_EXPAND_LOADED_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist an earlier load, expand or
                // setCurrentPlaylist left in the static field.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // A missing resource extra leaves 0, which getStringArray cannot resolve, so
                    // the caller must supply all four ids.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables the save. A null filename passes this check
                    // because "".equals(null) is false, so savePlaylist then records ERROR_SAVING.
                    saveAfterBuilding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    // A cancel that arrived before this intent was handled stops the work before
                    // any resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            res = this.getResources();
                            if (res != null) {
                                playlist = null;
                                // The builder takes the id and title from the loaded playlist,
                                // then copies its description, category, author and image before
                                // the four resource arrays are handed to addTracks.
                                this.playlistBuilder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                                if (this.playlistBuilder != null) {
                                    String[] files = res.getStringArray(filesResourceId);
                                    String[] titles = res.getStringArray(titlesResourceId);
                                    String[] descriptions = res.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                    this.playlistBuilder.description = loadedPlaylist.description;
                                    this.playlistBuilder.category = loadedPlaylist.category;
                                    this.playlistBuilder.author = loadedPlaylist.author;
                                    this.playlistBuilder.imageFile = loadedPlaylist.imageFile;
                                    playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // The builder's cancellation is checked first, so a cancelled build reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the expanded playlist, which also replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);

                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and receivers see
                        // the expanded broadcast first.
                        if (saveAfterBuilding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist had been loaded, so there is nothing to expand and no id to
                    // report.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself, and a null currentPlaylist ends in
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
                ;
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
        // cancel reaches the work currently running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                // Setting the state directly lets the loader see isCancelled, and onHandleIntent
                // checks that after loadPlaylist returns.
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }

            // stopSelf asks the service to stop, but super still queues the cancel intent, which
            // onHandleIntent treats as a no-op.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
