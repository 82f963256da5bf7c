/*
 * Runs playlist commands (load, save and expand) one at a time on an IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus twice: in a
 * field that later broadcasts read, and in private shared preferences that static helpers such as
 * readStatus read from any context. A load opens the file through Playlist.PlaylistLoader, checks
 * the file's age and stores the result in the static loadedPlaylist. Expand and save then work on
 * that static playlist. CANCEL is handled earlier, in onStartCommand on the main thread, by
 * flagging the current loader and expander so that a command already running on the worker thread
 * can see it.
 */
package com.melberio.alonalaonwae;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread.
 */
public class Audioplayer_1595998173_8e0519f135_PlaylistManager extends IntentService {

    /**
     * Serves as the base of the action and broadcast names and as the shared preferences file name
     * used by saveStatus and readStatus.
     */
    private static final String packageName = "com.melberio.alonalaonwae.Audioplayer_1595998173_8e0519f135.PlaylistManager";

    // Actions for commands sent to the service.
    private static final String actionPrefix = packageName + ".action.";
    /**
     * Only onStartCommand acts on CANCEL, so it takes effect while another command is still
     * running on the worker thread.
     */
    private static final String actionCancel = actionPrefix + "CANCEL";
    private static final String actionLoad = actionPrefix + "LOAD";
    private static final String actionSave = actionPrefix + "SAVE";
    private static final String actionExpand = actionPrefix + "EXPAND";

    // Actions for broadcast messages sent to receivers.
    private static final String broadcastPrefix = packageName + ".broadcast.";
    /**
     * Broadcasts go through LocalBroadcastManager only, so a receiver must register with that
     * manager to get them.
     */
    static final String broadcastPlaylistLoaded = broadcastPrefix + "PLAYLIST_LOADED";
    static final String broadcastPlaylistSaved = broadcastPrefix + "PLAYLIST_SAVED";
    static final String broadcastPlaylistExpanded = broadcastPrefix + "PLAYLIST_EXPANDED";
    static final String broadcastPlaylistNotLoaded = broadcastPrefix + "PLAYLIST_NOT_LOADED";
    static final String broadcastError = broadcastPrefix + "ERROR";

    // Extras for message parameters.
    private static final String extraPrefix = "com.melberio.alonalaonwae.PlaylistManager.extra.";
    static final String extraFilename = extraPrefix + "FILENAME";
    static final String extraFilesResId = extraPrefix + "FILES_RES_ID";
    static final String extraTitlesResId = extraPrefix + "TITLES_RES_ID";
    static final String extraDescriptionsResId = extraPrefix + "DESCRIPTIONS_RES_ID";
    static final String extraTrackTypesResId = extraPrefix + "TRACK_TYPES_RES_ID";
    static final String extraSaveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist. When the extra is absent,
     * onHandleIntent uses 86400000 ms instead.
     */
    static final String extraMaxAgeMillisecs = extraPrefix + "MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    static final String extraStatus = extraPrefix + "STATUS";
    static final String extraPlaylistId = extraPrefix + "PLAYLIST_ID";

    // Keys for persistent settings.
    private static final String statusKey = "STATUS";

    // The most recently loaded or expanded playlist.
    private static Playlist loadedPlaylist;

    // The status save via persistent settings, so that it can be accessed after
    // the service has been stopped and garbage collected.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loads and saves playlist files.
    private volatile Playlist.PlaylistLoader loader;

    // Expands the loaded playlist into a track list.
    private volatile Playlist.PlaylistBuilder expander;

    // Set when a cancel request arrives.
    private volatile boolean cancelled;

    // Local broadcast manager.
    private android.support.v4.content.LocalBroadcastManager
            broadcaster;

    /**
     * Creates an intent that loads a playlist file.
     *
     * @param filename Name of the playlist file.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String filename)   {
        // The explicit component makes sure this service gets the intent.
        Intent load = new Intent(actionLoad, null, context, Audioplayer_1595998173_8e0519f135_PlaylistManager.class);
        load.putExtra(extraFilename, filename);
        // Because loadPlaylist checks the age only when maxAgeMillisecs > 0, a value of 0 skips
        // the STALE check.
        load.putExtra(extraMaxAgeMillisecs, 0L);  // Always load the playlist.

        return load;
    }

    /**
     * Replaces the loader field so onStartCommand and onDestroy can mark this load cancelled.
     * Returns a playlist only if the open was not cancelled, did not fail and the file was new
     * enough. In every other case it returns null and the status it leaves tells the caller which
     * case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        Playlist playlist = null;

        try   {
            // The time is taken before the open, so the age is measured from the start of the
            // request and not from when the open finished.
            long now = System.currentTimeMillis();
            loader.open(this, filename);

            // A cancelled open leaves the status as LOADING and a failed one sets ERROR_LOADING;
            // both return null and the caller then decides between cancel and not-loaded.
            if (loader.isCancelled() || loader.hasFailed())   {
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else   {
                // Age of the file; negative when its modified time lies in the future.
                long age = now - loader.timestampMillis;

                // Example: maxAgeMillisecs 86400000 and a file changed two days ago gives age
                // 172800000. That is more than the limit, so the status becomes STALE and null is
                // returned without reading the file.
                if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))   {
                    setStatus(PlaylistStatus.STALE);
                }
                else   {
                    // If readPlaylist throws IOException, FRESH is never set and the catch below
                    // sets ERROR_LOADING.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Share the playlist with the audio service.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e)   {
            // FileNotFoundException extends IOException, so it must be caught first to report
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e)   {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the last stored status from the shared preferences.
     *
     * @return The stored status, or UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context)   {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The same file is written by saveStatus, so status survives the service being destroyed.
        SharedPreferences preferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);

        if(preferences != null && preferences.contains(statusKey))    {
            // saveStatus stores value.name(), so valueOf maps the stored text back to the same
            // constant. A string that is not a constant name would make valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(preferences.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Get the prefix shared by all actions.
     */
    public static String getActionPrefix()   {
        // packageName plus "." is the start of both actionPrefix and broadcastPrefix, so it
        // matches every command and broadcast action declared here.
        return packageName + ".";
    }

    /**
     * The field is static, so it is shared by all service instances and callers. onHandleIntent
     * writes it on the worker thread after each successful load or expand.
     */
    static void setLoadedPlaylist(Playlist value)   {
        loadedPlaylist = value;
    }

    private void savePlaylist(Playlist playlistToSave, String filename)   {
        // A missing playlist or an empty filename is reported as ERROR_SAVING with a broadcast,
        // and nothing is written.
        if(playlistToSave == null || filename == null || "".equals(filename))   {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null)
            return;

        try   {
            // On success the method returns after SAVED and the saved broadcast. An IOException
            // falls through to the error status and error broadcast below.
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e)   {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * broadcastError and the not-loaded broadcast read the status field, so setStatus must run
     * before they do.
     */
    private void setStatus(PlaylistStatus value)   {
        status = value;
        saveStatus(statusKey, value);
    }

    private void broadcastPlaylistSaved(String filename)   {
        Intent send = new Intent();
        send.setAction(broadcastPlaylistSaved);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra(extraFilename, filename);
        broadcaster.sendBroadcast(send);
    }

    /**
     * commit writes synchronously, so once setStatus returns, readStatus called from another
     * component sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value)   {
        SharedPreferences preferences = getSharedPreferences(packageName, Context.MODE_PRIVATE);

        if(preferences == null)
            return;

        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null)   {
            editor.putString(key, value.name());
            editor.commit();
        }
    }

    static boolean isExpanding(ContextWrapper context)   {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status, not the field, so this works without a live service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)   {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)   {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The broadcast always carries the current status name. A null filename or id is left out, so
     * a receiver may find either extra missing.
     */
    private void broadcastError(String filename, String playlistId)   {
        Intent send = new Intent();
        send.setAction(broadcastError);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra(extraStatus, status.name());

        if(filename != null)   {
            send.putExtra(extraFilename, filename);
        }

        if(playlistId != null)   {
            send.putExtra(extraPlaylistId, playlistId);
        }

        broadcaster.sendBroadcast(send);
    }

    /**
     * Get the currently loaded playlist, which is the last playlist loaded.
     */
    static Playlist getLoadedPlaylist()   {
        return loadedPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1595998173_8e0519f135_PlaylistManager()  {
        super("Audioplayer_1595998173_8e0519f135_PlaylistManager");
    }

    @Override public void onCreate()  {
        super.onCreate();
        // The broadcaster is created here, before any intent reaches onHandleIntent, which uses it
        // for every result.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING the loader is not marked cancelled, so a save in progress is left
     * to finish. A running or pending expansion is cancelled in every case.
     */
    @Override public void onDestroy()  {
        if (status != PlaylistStatus.SAVING)  {
            if (loader != null)   {
                if (loader.isLoading() || loader.isSaving())  {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(expander != null)   {
            if(expander.isRunning() || expander.isPending())   {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work that is
     * already running. The cancel intent is still passed to super and queued, but no branch of
     * onHandleIntent matches it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)   {
        if(intent != null)   {
            String action = intent.getAction();

            if(actionCancel.equals(action))   {
                // Nothing here resets the flag, so for the rest of this instance later loads and
                // expands that check it report cancellation.
                cancelled = true;
                if (loader != null)   {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)   {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time.
     */
    @Override protected void onHandleIntent(Intent intent)   {
        Playlist playlist;

        if(intent == null)
            return;

        String action = intent.getAction();

        if(actionLoad.equals(action))   {
            // LOADING is stored before any checks, so isLoadingOrExpanding returns true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(extraFilename);
            // Without the extra the default limit is one day. createLoadIntent always sets the
            // extra to 0.
            long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, 86400000L);

            if(filename == null || "".equals(filename))   {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillisecs);

            // This runs even when a playlist was read, so a cancel that arrived during the load
            // overrides the result. An expander cancelled by an earlier command also counts here.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()))  {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Status here is STALE, NOT_FOUND or ERROR_LOADING, and receivers get
            // it through extraStatus.
            if(playlist == null)   {
                Intent send = new Intent();
                send.setAction(broadcastPlaylistNotLoaded);
                send.addCategory(Intent.CATEGORY_DEFAULT);
                // status.name() tells receivers why the load gave no playlist.
                send.putExtra(extraStatus, status.name());
                send.putExtra(extraFilename, filename);
                broadcaster.sendBroadcast(send);
                return;
            }

            if(playlist != null)   {
                // The loaded playlist replaces the static one that later save and expand commands
                // use.
                setLoadedPlaylist(playlist); // Set the static variable.
                Intent send = new Intent();
                send.setAction(broadcastPlaylistLoaded);
                send.addCategory(Intent.CATEGORY_DEFAULT);
                send.putExtra(extraFilename, filename);
                send.putExtra(extraPlaylistId, playlist.id);
                broadcaster.sendBroadcast(send);
            }
        }
        else if(actionSave.equals(action))   {
            setStatus(PlaylistStatus.SAVING);

            // Saves whichever playlist was stored last, from either a load or an expand, not a
            // playlist given by the intent.
            playlist = Audioplayer_1595998173_8e0519f135_PlaylistManager.getLoadedPlaylist();
            String filename = intent.getStringExtra(extraFilename);
            savePlaylist(playlist, filename);
        }
        else if(actionExpand.equals(action))   {
            // EXPANDING is stored first, so isExpanding and isSavingOrExpanding report true while
            // the build runs.
            setStatus(PlaylistStatus.EXPANDING);

            playlist = Audioplayer_1595998173_8e0519f135_PlaylistManager.getLoadedPlaylist();

            if(playlist == null)   {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expandedPlaylist;
            String playlistId = playlist.id;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = "";
            boolean savePlaylist = false;

            Resources resources;

            // Resource ids of the string arrays that describe the tracks.
            filesResId = intent.getIntExtra(extraFilesResId, 0);
            // Each resource id is 0 when its extra is absent.
            titlesResId = intent.getIntExtra(extraTitlesResId, 0);
            descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
            trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
            filename = intent.getStringExtra(extraFilename);

            // If the filename extra is absent, filename is null and this test passes. In that case
            // savePlaylist later reports ERROR_SAVING for the null name.
            if(!"".equals(filename))   {
                savePlaylist = intent.getBooleanExtra(extraSaveAfterExpanding, false);
            }

            // A cancel that came before the build starts stops here, before the resource arrays
            // are read.
            if(cancelled)   {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            }
            else if(playlist == null) {
                expandedPlaylist = null;
            }
            else   {
                resources = getResources();
                if(resources == null)   {
                    expandedPlaylist = null;
                }
                else   {
                    // The builder keeps the source playlist's id and name. Description, album art,
                    // artist and location are copied from the source, and the tracks come from
                    // four string arrays passed to addTracks.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if(expander == null)   {
                        expandedPlaylist = null;
                    }
                    else   {

                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.description = playlist.description;
                        expander.albumArt = playlist.albumArt;
                        expander.artist = playlist.artist;
                        expander.location = playlist.location;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during the build wins over any result and is reported as
            // CANCELLED_EXPANDING with the source id.
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if(expandedPlaylist == null)   {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else   {
                setStatus(PlaylistStatus.EXPANDED); // Set before broadcast sent.
                // AudioService gets the expanded playlist before receivers get the broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if(expandedPlaylist != null)   {
                    Intent send = new Intent();
                    send.setAction(broadcastPlaylistExpanded);
                    send.addCategory(Intent.CATEGORY_DEFAULT);

                    // From now on, later save and expand commands use the expanded playlist in
                    // place of the one that was loaded.
                    setLoadedPlaylist(expandedPlaylist); // Set static variable.
                    send.putExtra(extraPlaylistId, expandedPlaylist.id);
                    broadcaster.sendBroadcast(send);
                }

                // Saving here sets the status to SAVING and then SAVED or ERROR_SAVING, so the
                // stored status no longer reads EXPANDED.
                if(savePlaylist)   {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
        }
    }
}
