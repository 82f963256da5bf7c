/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks taken from string-array resources, or saves it, and reports
 * each outcome as a local broadcast. Every status change is kept in a volatile field and also
 * written to private SharedPreferences, so the static queries can read the state from any
 * ContextWrapper without a service instance. The current playlist lives in a static field that
 * successful load and expand broadcasts replace. Cancel requests arrive on the main thread through
 * onStartCommand and set flags that the worker checks after loading or expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1595996452_1c2ea25d7c_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return "com.melberio.alonalaonwae.Audioplayer_1595996452_1c2ea25d7c.PlaylistManager.";
	}

	/**
	 * Every request action is built from this prefix; createLoadIntent writes the LOAD action out
	 * in full, so the two must stay equal.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Adding "broadcast." keeps the outgoing broadcast actions apart from the incoming request
	 * actions that share the same prefix.
	 */
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX
			+ "broadcast.";

	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_LOADED";

	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_EXPANDED";

	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_SAVED";

	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX
			+ "ERROR";

	// Parameters

	private static final String EXTRA_FILENAME = "com.melberio.alonalaonwae.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.melberio.alonalaonwae.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.melberio.alonalaonwae.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melberio.alonalaonwae.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melberio.alonalaonwae.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.melberio.alonalaonwae.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melberio.alonalaonwae.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.melberio.alonalaonwae.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast data

	private static final String EXTRA_STATUS = "com.melberio.alonalaonwae.PlaylistManager.extra.STATUS";

	/**
	 * Set in onCreate and used by every broadcast method, so broadcasts reach only receivers
	 * inside this app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Both are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by a cancel request. The LOAD and EXPAND branches read it.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status;

	/**
	 * Static, so the playlist outlives any one service instance; the static accessors and the load
	 * and expand broadcasts share it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reads the persisted status rather than the field, so it works from any component. EXPANDING
	 * counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, because an expand can end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The name passed to super names the worker thread.
	 */
	public Audioplayer_1595996452_1c2ea25d7c_PlaylistManager() {
		super("Audioplayer_1595996452_1c2ea25d7c_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left running so the file write can finish. Any other loader that
		// is still loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isLoading() || storage.isSaving()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because the worker runs intents one at a time, so a
			// queued cancel would only arrive after the job it should stop. The intent is still
			// passed to super below and reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads, expands or saves the current playlist on the worker thread and
	 * broadcasts the outcome.
	 * 
	 * @param intent
	 *            The value passed to {@link #startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// When the extra is missing the age limit is one day (86400000 ms).
				// createLoadIntent passes 0, which turns the age check off.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist pl = null;
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked only after loading returns. A cancelled load is reported
				// as an error with status CANCELLED_LOADING, even if a playlist was read.
				if (cancelled || (storage != null && storage.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (pl != null) {
						broadcastPlaylistLoaded(filename, pl);
					} else {
						// pl is null when the file was stale, missing, failed or cancelled. The
						// broadcast carries the status name, for example STALE.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Expansion works on the in-memory current playlist, not on a file, so a load or
				// set must come first.
				Playlist pl = currentPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String plID = pl.id;
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResID = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check. With the save flag set, savePlaylist
				// then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename))
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else {
					if (pl != null) {
						Resources resources = getResources();
						if (resources != null) {

							// The new builder gets only id and name. The other metadata is copied
							// below.
							expander = new Playlist.PlaylistBuilder(pl.id, pl.name);

							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResID);
								String[] titles = resources
										.getStringArray(titlesResID);
								String[] descriptions = resources
										.getStringArray(descriptionsResID);
								String[] trackTypes = resources
										.getStringArray(trackTypesResID);

								expander.title = pl.title;
								expander.author = pl.author;
								expander.description = pl.description;
								expander.language = pl.language;
								// The four arrays are passed in the order files, titles,
								// descriptions, track types.
								result = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
				}
				// The builder's own cancelled state decides the outcome, so a cancel that arrives
				// during building discards the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plID);
				} else {
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// The listener, broadcasts and currentPlaylist all get the expanded result.
						AudioService.onPlaylistExpanded(result);

						broadcastPlaylistExpanded(result);

						// The save runs after the expanded broadcast, so receivers hear EXPANDED
						// before SAVING and SAVED.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plID);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or a missing filename
				// produces ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Sets a max age of 0, so the stored playlist is read whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.melberio.alonalaonwae.Audioplayer_1595996452_1c2ea25d7c.PlaylistManager.action.LOAD",
				null, context,
				Audioplayer_1595996452_1c2ea25d7c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Example: with maxAgeMillis 86400000 and a file written two hours before startTime, age is
	 * 7200000, so the playlist is read and the status is FRESH. A timestamp later than startTime
	 * gives a negative age and the status STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long startTime;
		Playlist pl = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				startTime = System.currentTimeMillis();
				storage.open(this, filename);
				// If the loader was cancelled without failing, the status stays LOADING and null
				// is returned. The caller's cancel check then reports it.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long age = startTime - storage.timestampMillis;
					if ((maxAgeMillis <= 0L)
							|| (age >= 0L && age <= maxAgeMillis)) {
						pl = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again here because the expand path arrives with status EXPANDED. onDestroy relies on
		// SAVING to let the write finish.
		setStatus(PlaylistStatus.SAVING);

		// Replaces storage with a loader that wraps pl, so onDestroy and cancel requests act on
		// this save.
		storage = new Playlist.PlaylistLoader(pl);
		if (storage == null) {
			return;
		}
		try {
			storage.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist pl) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		if (pl != null) {
			// The broadcast methods are where currentPlaylist is replaced after a successful load
			// or expand.
			currentPlaylist = pl;
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist pl) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (pl != null) {
			currentPlaylist = pl;
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status is never null here: the constructor sets UNKNOWN and setStatus is only called
		// with enum constants.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Updates the field for this instance's broadcasts and the preferences for the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.melberio.alonalaonwae.Audioplayer_1595996452_1c2ea25d7c.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			// Returns UNKNOWN when no status has been written yet. The preferences file name must
			// match the one in saveStatus.
			if (preferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(preferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				"com.melberio.alonalaonwae.Audioplayer_1595996452_1c2ea25d7c.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as setStatus returns.
				prefsEditor.commit();
			}
		}
	}
}
