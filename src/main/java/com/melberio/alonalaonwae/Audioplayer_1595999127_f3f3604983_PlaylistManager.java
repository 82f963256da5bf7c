/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand by setting flags that the worker
 * checks. Each outcome is mirrored in the status field and persisted to private SharedPreferences,
 * so the static isLoading, isSaving and isExpanding checks work without a service instance.
 * Results go out as local broadcasts carrying the file name, playlist id or status name. A load
 * stores its result in the static currentPlaylist. An expand needs that playlist (or one given to
 * setCurrentPlaylist) and rebuilds it with tracks from four resource string arrays, optionally
 * saving it afterwards.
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

/**
 * An IntentService subclass for handling (background) asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1595999127_f3f3604983_PlaylistManager extends IntentService {

    /**
     * Shared prefix for the action and broadcast names below, with a trailing dot; the extra keys
     * use a different prefix.
     */
    private static final String ACTION = "com.melberio.alonalaonwae.Audioplayer_1595999127_f3f3604983.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION + "action.LOAD";
    public static final String ACTION_SAVE = ACTION + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION + "action.CANCEL";

    public static final String ACTION_EXPAND = ACTION + "action.EXPAND";

    public static final String EXTRA_FILENAME = "com.melberio.alonalaonwae.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melberio.alonalaonwae.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.melberio.alonalaonwae.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melberio.alonalaonwae.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melberio.alonalaonwae.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melberio.alonalaonwae.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.melberio.alonalaonwae.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Outgoing broadcast actions, sent only through the LocalBroadcastManager, so only receivers
     * registered in this app process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.melberio.alonalaonwae.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.melberio.alonalaonwae.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the private preferences file that holds the last status under PREF_STATUS.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.melberio.alonalaonwae.Audioplayer_1595999127_f3f3604983.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * Static so that the playlist loaded by one run of the service is still there for a later
     * expand or save, even after the service was destroyed and recreated.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load and save; onStartCommand and onDestroy reach it from the main thread
     * to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by an ACTION_CANCEL in onStartCommand and never reset, so later requests handled by
     * this instance also see it.
     */
    private volatile boolean cancelled;

    public Audioplayer_1595999127_f3f3604983_PlaylistManager() {
        super("Audioplayer_1595999127_f3f3604983_PlaylistManager");
    }

    /**
     * Builds a load request for the given file with a maximum age of 0, which per loadPlaylist
     * means the file is read whatever its age.
     */
    static Intent buildLoadIntent(final Context context, final String fileName) {

        final Intent intent = new Intent(
                Audioplayer_1595999127_f3f3604983_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1595999127_f3f3604983_PlaylistManager.class);
        intent.putExtra(Audioplayer_1595999127_f3f3604983_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audioplayer_1595999127_f3f3604983_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /* maxAgeMilliSecs =< 0 means: always load, and never "STALE"
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {

        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (null != playlistFile) {
            try {

                // The time is taken before open() so the age is measured from when the request
                // started, not from when the file was opened.
                final long nowMillisecs = System.currentTimeMillis();

                playlistFile.open(this, fileName);

                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {

                    // Example: timestamp 90,000,000 ms before now and a maximum of 86,400,000
                    // gives an age above the limit, so the status is STALE and nothing is read.
                    final long fileAgeMillisecs = nowMillisecs - playlistFile.timestampMillis;

                    // A negative age (timestamp in the future) also counts as stale, but only when
                    // a positive maximum was given.
                    if ((0 < maxAgeMillisecs) && ((0 > fileAgeMillisecs) || (fileAgeMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch reads tracks and yields a non-null playlist, and the
                        // audio service is told about it before the caller broadcasts.
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, distinct from read errors, so
                // receivers of the not-loaded broadcast can tell them apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet; stored values always come from
     * PlaylistStatus.name(), so valueOf can map them back.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = cw.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (null != sharedPref) {
            if (sharedPref.contains(PREF_STATUS)) {
                readStatus = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return readStatus;
    }

    public static String getActionPrefix() {
        return ACTION;
    }

    /**
     * Lets other code provide the playlist that ACTION_EXPAND and ACTION_SAVE work on without
     * running a load first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {

        // A missing playlist or an empty or null name fails at once with ERROR_SAVING and an error
        // broadcast, without touching any file.
        if ((null == playlist) || (null == fileName) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The loader is built around the playlist to write and kept in the field so
            // onStartCommand and onDestroy can reach it during the write.
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (null == playlistFile) {
                return;
            }

            try {
                playlistFile.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Reads the persisted status, so it reflects the last status written by any instance of the
     * service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return PlaylistStatus.EXPANDING == readStatus(cw);
    }

    /**
     * EXPANDING also counts as loading, because an expand reads resources and may be followed by a
     * save.
     */
    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (PlaylistStatus.LOADING == status) ||
                (PlaylistStatus.EXPANDING == status);
    }

    /**
     * EXPANDING counts as saving too, since an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (PlaylistStatus.SAVING == status) ||
                (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Every status change is both held in memory, for broadcasts and onDestroy, and persisted for
     * the static checks.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (null != sharedPref) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the calling thread, so the stored status is
                // current before the next step or broadcast.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is only set here; every broadcast helper depends on onCreate having run
        // first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // During a save the loader is not marked cancelled when the service is destroyed;
        // otherwise an active load or save is flagged CANCELLED.
        if ((PlaylistStatus.SAVING != status) && (null != playlistFile) && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private void broadcastSaved(final String fileName) {

        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(final String fileName, final String playlistId) {

        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name tells receivers which operation failed, e.g. ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before any checks so isLoading reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
                // is absent; buildLoadIntent always puts 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                Playlist playlist = null;

                if ((null == fileName) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                }

                // Cancellation wins over any result: even a fully read playlist is dropped and
                // reported as CANCELLED_LOADING.
                if (cancelled || ((null != playlistFile) && (playlistFile.isCancelled()))
                        || ((null != expander) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {

                    if (null != playlist) {
                        final Intent retIntent = new Intent();

                        retIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        retIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced only on success, so a failed load keeps
                        // the previous one for expand and save.
                        currentPlaylist = playlist;

                        retIntent.putExtra(EXTRA_FILENAME, fileName);
                        retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(retIntent);
                    } else {
                        final Intent retIntent = new Intent();

                        retIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        retIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        retIntent.putExtra(EXTRA_STATUS, status.name());

                        retIntent.putExtra(EXTRA_FILENAME, fileName);

                        broadcaster.sendBroadcast(retIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once into a local so the whole expand works on one
                // playlist even if setCurrentPlaylist is called meanwhile.
                final Playlist safeCopy = currentPlaylist;

                if (null != safeCopy) {

                    Playlist expandedPlaylist = null;

                    final String playlistId = safeCopy.id;

                    // All four resource ids must be supplied; each defaults to 0, and
                    // getStringArray rejects an id that names no string array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name; a null name passes this test,
                    // but savePlaylist then ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, safeCopy.id);
                        return;
                    } else {

                        if (null != safeCopy) {

                            final Resources res = getResources();

                            if (null != res) {
                                // A new builder keeps the id and title of the current playlist, so
                                // the expanded playlist is broadcast under the same id.
                                expander = new Playlist.PlaylistBuilder(safeCopy.id, safeCopy.title);

                                if (null != expander) {

                                    final String[] filenames = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Metadata is copied from the current playlist; only the
                                    // tracks come from the resource arrays.
                                    expander.description = safeCopy.description;
                                    expander.coverImage = safeCopy.coverImage;
                                    expander.author = safeCopy.author;
                                    expander.language = safeCopy.language;

                                    expandedPlaylist =
                                            expander
                                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                                    .build();

                                }
                            }
                        }
                    }

                    // Cancellation of the builder is checked first, so a playlist built despite a
                    // cancel is neither stored nor broadcast.
                    if ((null != expander) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service hears about the new playlist before the broadcast and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (null != expandedPlaylist) {
                            final Intent retIntent = new Intent();

                            retIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            retIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            retIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(retIntent);
                        }

                        // Runs on the same worker thread after the broadcast, so receivers may get
                        // the expanded broadcast before the saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static playlist holds at this moment; savePlaylist reports
                // ERROR_SAVING if it is null.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // taken care of in onStartCommand()
            }
        }
    }

    /**
     * Receipt of the Intent ACTION_CANCEL is processed here, so that the cancellation
     * does not have to wait until the queued work in onHandleIntent is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while the worker may still be busy, which is why the
                // flag and the fields it reaches are volatile.
                cancelled = true;
                if (null != playlistFile) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks the service to stop; onDestroy then cancels
                // any loader or builder still active.
                stopSelf();
            }
        }

        // The super call also queues the intent, so ACTION_CANCEL later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
