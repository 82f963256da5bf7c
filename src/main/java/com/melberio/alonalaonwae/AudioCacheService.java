/*
 * Keeps an in-memory audio cache map for the selected cache file and coordinates the separate
 * services that download audio files, save and load cache files, and update entries of cache files
 * that are no longer selected. Work arrives through onStartCommand actions or through the public
 * methods reached by binding. Each job is handed to another service by intent, and its outcome
 * returns as a local broadcast that one of the four inner receivers handles: it updates the map
 * and rebroadcasts the result under the AudioCache action names. The fields savingFile,
 * loadingFile, queuedFile, pendingDownloads and activeOperations carry state between these
 * callbacks. When the last started download ends, the foreground notification is dropped and the
 * map is saved if it changed.
 */
package com.melberio.alonalaonwae;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance itself through ServiceBinder and call its public methods
 * directly. All four receivers are registered with LocalBroadcastManager, which delivers on the
 * main thread. The fields below are plain and unsynchronized; only the static registry is a
 * concurrent map.
 */
public class AudioCacheService extends Service implements StatusListener {
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy. The null checks there keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates and the foreground
     * start all reshape one notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose downloads were started or reported as DOWNLOADING here and have not yet ended. It
     * is created lazily and reset to null whenever it becomes empty, so null means no pending
     * downloads.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;

    /**
     * Number of downloads that raised the foreground notification. Each end broadcast counted as
     * ours lowers it, and it is clamped at zero. Reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeOperations;
    /**
     * Wall-clock times compared by hasChangesSinceSave. lastChangeTime is stamped by cacheListener
     * and after loads, and lastSaveTime is copied from savingStartTime only when the matching
     * SAVED broadcast arrives.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * Name of the cache file whose map is held in cache; the empty string means none is selected
     * yet. It is sent with each download as AUDIO_CACHE_FILENAME, so results can be matched back
     * to the selection.
     */
    private String currentFile = "";
    /**
     * File whose save is in flight, or "" when none. startSaver will not start a second save for
     * the same name. It stays null until onCreate registers the saver receiver.
     */
    private String savingFile;
    /**
     * File whose load waits for the running save to end. Each saver outcome starts it and clears
     * it, and startLoader clears it when it starts that file directly.
     */
    private String queuedFile = "";
    /**
     * File whose normal load is in flight, or "". startLoader uses it to skip a duplicate start,
     * and loader broadcasts for other names are not reported as errors or cancels.
     */
    private String loadingFile;

    /**
     * Optional second receiver of every map status change. It is called after the broadcast and
     * skipped while null.
     */
    private StatusCallback statusListener;

    /**
     * Static registry from cache file name to its map, created lazily as a ConcurrentHashMap.
     * Because it is static, registered maps outlive any one service instance; switchCache reuses a
     * registered map instead of starting a load.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Reports deletions made by the map itself: success becomes a DELETED broadcast, failure an
     * ERROR broadcast with the unable_to_delete_file message for that path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleted(String fromUri, String filePath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, filePath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Capacity given to every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * A map exists from construction on, but it gets cacheListener only in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), mapListener);

    /**
     * Stamping lastChangeTime here is what makes hasChangesSinceSave, and so saveIfChanged and
     * ONLY_IF_CHANGED saves, notice edits to the map. The change is then broadcast and forwarded
     * to statusListener.
     */
    private StatusCallback cacheListener = new StatusCallback() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(file, status);
            if (statusListener != null)
                statusListener.onStatusChanged(file, status);
        }
    };

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration depends on it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Each call raises activeOperations by one and must be matched by one decrement from an end
     * broadcast. It uses the same id as the progress notify calls, so progress updates replace
     * this notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeOperations;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, so passing null unregisters a
     * file.
     */
    public static void putCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(file, map);
                else
                    cacheMaps.remove(file);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when the name is
     * not registered.
     */
    public static AudioCacheMap getCacheMap(String file) {
        AudioCacheMap map = null;
        if (file != null && file.length() > 0 && cacheMaps != null)
            map = cacheMaps.get(file);
        return map;
    }

    private static void markNotFound(final Context context, final String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting AudioCacheSaver as a foreground
     * service. A request for the file already being saved is dropped. savingStartTime is taken
     * before the start: for a save begun at t=1000 with a change at t=1500, SAVED sets
     * lastSaveTime=1000, and 1500 > 1000 still counts as unsaved.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0 && map != null && !file.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(file, map);
            intent.putExtra("com.melberio.alonalaonwae.extra.FILENAME", file);
            savingFile = file;
            savingStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader with a plain startService. A second request for the file already
     * loading is dropped. A queued request for this same file is consumed, so the saver outcome
     * handlers will not start it again.
     */
    final void startLoader(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.melberio.alonalaonwae.extra.FILENAME", file);
            loadingFile = file;
            this.startService(intent);
            if (file.equals(queuedFile))
                queuedFile = "";
        }
    }

    /**
     * Always saves the active map, under whatever name is given; SAVE_CACHE may pass a name other
     * than currentFile.
     */
    private void saveCache(String file) {
        startSaver(file, cache);
    }

    /**
     * Makes the map for file the active one. With no registered map, a fresh empty map is
     * registered and a load is started; the LOADED handler later calls back here with merge true.
     * With a registered map, the service's callbacks are attached to it and, when merge is set,
     * map.merge(cache) is called first so entries from the previous active map are passed to it.
     * currentFile is set last in both cases.
     */
    private void switchCache(String file, boolean merge) {
        AudioCacheMap map = getCacheMap(file);
        if (map == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), mapListener);
            cache.statusCallback = cacheListener;
            putCacheMap(file, cache);
            startLoader(file);
        } else {
            map.mapListener = mapListener;
            map.statusCallback = cacheListener;
            if (merge) {
                if (cache != null && map != cache)
                    map.merge(cache);
            }
            cache = map;
        }
        currentFile = file;
    }

    /**
     * Saves the active map under currentFile only when a change was stamped after the last
     * confirmed save start.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Public DOWNLOADED notice with the source URI and local path. It is used both for downloads
     * into the active map and for updates confirmed by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.melberio.alonalaonwae.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melberio.alonalaonwae.extra.FROM_URI", fromUri);
        intent.putExtra("com.melberio.alonalaonwae.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of a download when the item is cached and its file still exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.melberio.alonalaonwae.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melberio.alonalaonwae.extra.FROM_URI", fromUri);
        intent.putExtra("com.melberio.alonalaonwae.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.melberio.alonalaonwae.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melberio.alonalaonwae.extra.FROM_URI", fromUri);
        intent.putExtra("com.melberio.alonalaonwae.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum constant name, so receivers must parse it back with valueOf.
     */
    private void broadcastStatus(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.melberio.alonalaonwae.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melberio.alonalaonwae.extra.STATUS", status.name());
        intent.putExtra("com.melberio.alonalaonwae.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with FILE set to "" and no ERROR_MESSAGE extra; listeners cannot tell which
     * item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melberio.alonalaonwae.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melberio.alonalaonwae.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.melberio.alonalaonwae.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melberio.alonalaonwae.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.melberio.alonalaonwae.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the other notices, this carries the name under the FILENAME extra rather than FILE.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.melberio.alonalaonwae.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melberio.alonalaonwae.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * True when a status change happened after the start of the last confirmed save; both times
     * come from System.currentTimeMillis.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built lazily on the "audio_cache" channel, which onCreate creates on Android O and later.
     * Ongoing and only-alert-once, so repeated progress updates neither sound again nor can be
     * swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A set, so a URI reported twice is stored once; one removal then clears it.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * LOADED is sent both after a normal load of the selected file and after a merge of another
     * file into it.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.melberio.alonalaonwae.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melberio.alonalaonwae.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI and whenever no download is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder hands out this instance, so clients call the public methods below on it
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and without badge, lights or vibration, fitting an ongoing progress
        // notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing or shared EMPTY map with a fresh one, so cacheListener is never
        // attached to the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCapacity(), mapListener);
        cache.statusCallback = cacheListener;

        // Each filter lists exactly the broadcast actions its receiver's onReceive tests for; an
        // action missing here would never reach that branch.
        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.melberio.alonalaonwae.FileDownloader.broadcast.DOWNLOADED"
            );
            intentFilter.addAction("com.melberio.alonalaonwae.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.melberio.alonalaonwae.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.melberio.alonalaonwae.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.melberio.alonalaonwae.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.melberio.alonalaonwae.AudioCacheSaver.broadcast.SAVED"
            );
            intentFilter.addAction("com.melberio.alonalaonwae.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.melberio.alonalaonwae.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Set only on first registration, so the "not saving" state starts as "" rather
                // than null.
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.melberio.alonalaonwae.AudioCacheLoader.broadcast.LOADED"
            );
            intentFilter.addAction("com.melberio.alonalaonwae.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.melberio.alonalaonwae.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.melberio.alonalaonwae.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Set only on first registration, so the "not loading" state starts as "" rather
                // than null.
                loadingFile = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.melberio.alonalaonwae.AudioCacheUpdater.broadcast.SAVED"
            );
            intentFilter.addAction("com.melberio.alonalaonwae.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.melberio.alonalaonwae.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no late result can touch state while the service is torn
        // down.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any unsaved change is handed to the saver while cache and currentFile are still set.
        saveIfChanged();
        // A map registered in the static cacheMaps can outlive this instance, so its callbacks
        // into this service are cleared before the reference is dropped.
        if(cache != null) {
            cache.statusCallback = null;
            cache.mapListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action maps to one branch; unknown actions fall through and only return the start
        // mode.
        String action = intent.getAction();
        if (action.equals("com.melberio.alonalaonwae.AudioCache.action.START")) {
            // nothing to do for this action
        } else if (action.equals("com.melberio.alonalaonwae.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.melberio.alonalaonwae.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if both are empty, startSaver
            // ignores the request.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.melberio.alonalaonwae.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped unless a change is newer than the last
            // confirmed save start.
            if (!onlyIfChanged || hasChangesSinceSave())
                saveCache(file);
        } else if (action.equals("com.melberio.alonalaonwae.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.melberio.alonalaonwae.extra.FILENAME");
            // Same fallback as for SAVE_CACHE; startLoader ignores an empty result.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;
            startLoader(file);
        } else if (action.equals("com.melberio.alonalaonwae.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.melberio.alonalaonwae.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.melberio.alonalaonwae.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melberio.alonalaonwae.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melberio.alonalaonwae.extra.AUTOPLAY", false);
            PendingIntent pending = intent.getParcelableExtra("com.melberio.alonalaonwae.extra.AUTOPLAY_INTENT");
            // downloadItem's boolean result is dropped here; failures surface only through the
            // absence of broadcasts.
            downloadItem(fromUri, overwrite, autoplay, pending);
        } else if (action.equals("com.melberio.alonalaonwae.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.melberio.alonalaonwae.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these actions.
        return Service.START_NOT_STICKY;
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melberio.alonalaonwae.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.melberio.alonalaonwae.extra.FILENAME");
                // Only the result for the save currently in flight is acted on; results for older
                // saves are ignored so they cannot clear savingFile or mark the wrong save time.
                // The save counts from its start, so changes made while it ran stay unsaved.
                if (file != null && file.equals(savingFile)) {
                    // Only reached for the save in flight.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.melberio.alonalaonwae.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.melberio.alonalaonwae.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing savingFile lets the same file be saved again. The queued load then
                    // starts, so it reads the file just written.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.melberio.alonalaonwae.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so hasChangesSinceSave still
                // reports the changes and a later saveIfChanged retries.
                String file = intent.getStringExtra("com.melberio.alonalaonwae.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.melberio.alonalaonwae.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Same cleanup as a cancel, but reported as a generic error without a file name.
                String file = intent.getStringExtra("com.melberio.alonalaonwae.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Loader outcomes come in two kinds. Normal loads, started by startLoader, are tracked through
     * loadingFile. Merge loads, started by mergeAndDelete with MERGE_AND_DELETE set, never touch
     * loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melberio.alonalaonwae.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.melberio.alonalaonwae.extra.FILENAME");
                // Normal loads are only acted on for currentFile, so a load finishing after the
                // user selected another file is dropped.
                boolean mergeAndDelete = intent.getBooleanExtra("com.melberio.alonalaonwae.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean mergedAndDeleted = false;
                    // Merging the current file into itself is refused, since the step below
                    // deletes the merged file's stored copy.
                    if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                        // Proceeds only if a map is registered under file; otherwise nothing
                        // happens and no LOADED is sent.
                        AudioCacheMap map = getCacheMap(file);
                        if (map != null) {
                            map.mapListener = mapListener;
                            map.statusCallback = cacheListener;
                            // Example: with currentFile "a" and a merge of "b", the map loaded for
                            // "b" takes in a's entries and is then registered as "a". The stored
                            // file of "b" is deleted and marked not found, and "b" is dropped from
                            // the registry.
                            if (map != cache && cache != null)
                                map.merge(cache);
                            cache = map;
                            putCacheMap(currentFile, cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs in the background, and its result is
                            // ignored.
                            File externalFile = getFileStreamPath(file);
                            String externalFilePath = externalFile.getAbsolutePath();
                            if (externalFile.exists())
                                (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean success) {}
                                })).execute(externalFilePath);
                            // Marked even if the file did not exist, so mergeAndDelete will not
                            // start another loader for it.
                            markNotFound(AudioCacheService.this, file);
                            // Release map from static list
                            if (file != null && file.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(file);
                            mergedAndDeleted = true;
                        }
                    }
                    if (mergedAndDeleted) {
                        // Stamping a change makes the next saveIfChanged persist the merged
                        // entries under currentFile.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                    }
                } else if (file != null && file.length() > 0 && file.equals(currentFile)) {
                    // Merge is true, so entries set on the placeholder map while loading are kept
                    // in the loaded map.
                    switchCache(file, true);

                    if (file.equals(queuedFile))
                        queuedFile = "";

                    // The loaded state is stamped as a change, so it counts as unsaved until a
                    // save started after this point is confirmed.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(file);
                    loadingFile = "";
                } else if (file != null && file.equals(loadingFile)) {
                    loadingFile = "";
                }
            } else if ("com.melberio.alonalaonwae.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.melberio.alonalaonwae.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.melberio.alonalaonwae.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.melberio.alonalaonwae.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melberio.alonalaonwae.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is recorded so it is never requested again. A normal
                // load of the tracked file reports an error instead.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.melberio.alonalaonwae.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.melberio.alonalaonwae.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melberio.alonalaonwae.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are ignored and leave no not-found mark, so a later
                // mergeAndDelete retries that file.
                if (!mergeAndDelete && file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Download outcomes are matched against the current selection and the pending set. Each end
     * action (DOWNLOADED, CANCELLED, ERROR) that counts as ours lowers activeOperations once.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.melberio.alonalaonwae.extra.AUDIO_CACHE_FILENAME");
            // A DOWNLOADER broadcast counts as ours when it was started for the currently selected
            // cache file; otherwise it is only handled if the key is already in the active map, or
            // if it ends a download that is still pending here.
            boolean selectedFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));

            // The branches are independent ifs; since an intent has one action, at most one runs.
            if ("com.melberio.alonalaonwae.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.melberio.alonalaonwae.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Unrelated downloads are ignored so they neither touch the map nor add
                    // pending entries.
                    if (selectedFile == false && cache.contains(fromUri) == false)
                        return;
                    String filePath = intent.getStringExtra("com.melberio.alonalaonwae.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Adding the URI here also covers downloads not started through downloadItem,
                    // so their end later lowers the counter.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, filePath);
                }
            }

            if ("com.melberio.alonalaonwae.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melberio.alonalaonwae.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    boolean fileFound = true;
                    String filePath = "";
                    // fileFound only gates the local map update. Forwarding to AudioCacheUpdater
                    // below runs independently for any non-selected file.
                    if (selectedFile == false && cache.contains(fromUri) == false)
                        fileFound = false;
                    if (fileFound) {
                        filePath = intent.getStringExtra("com.melberio.alonalaonwae.extra.TO_PATH");
                        // A finished download is pinned before its status flips, so listeners
                        // reacting to DOWNLOADED already see it pinned.
                        cache.setPinned(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.melberio.alonalaonwae.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra("com.melberio.alonalaonwae.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as finished.
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The pending check must come before the removal below. Example: a
                        // download started for "a" ends after switching to "b", with the URI
                        // present in b's map. It is not selected but is pending, so the counter
                        // drops here, and the updater's later SAVED finds it no longer pending and
                        // only rebroadcasts.
                        boolean reduceActiveOps = selectedFile;
                        if (!selectedFile && isPendingDownload(fromUri))
                            reduceActiveOps = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, filePath);
                        if (reduceActiveOps) {
                            --activeOperations;
                            if (activeOperations <= 0) {
                                activeOperations = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is recorded into that file's
                    // stored cache by AudioCacheUpdater as a foreground service. All of the
                    // broadcast's extras are copied over, then the file name, KEY and PATH are set
                    // explicitly.
                    if (selectedFile == false) {
                        filePath = intent.getStringExtra("com.melberio.alonalaonwae.extra.TO_PATH");
                        // All three values must be non-empty; otherwise the result is not recorded
                        // anywhere for that file.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && filePath != null && !filePath.isEmpty()
                                ) {
                            Intent saveIntent = new Intent(
                                    "com.melberio.alonalaonwae.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null)
                                saveIntent.putExtras(intent.getExtras());
                            saveIntent.putExtra("com.melberio.alonalaonwae.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            saveIntent.putExtra("com.melberio.alonalaonwae.extra.KEY", fromUri);
                            saveIntent.putExtra("com.melberio.alonalaonwae.extra.PATH", filePath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                    }
                }
            }

            if ("com.melberio.alonalaonwae.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.melberio.alonalaonwae.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (selectedFile == false && cache.contains(fromUri) == false)
                        return;
                    // Missing byte extras default to 0.
                    long progressBytes = intent.getLongExtra("com.melberio.alonalaonwae.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.melberio.alonalaonwae.extra.TOTAL_BYTES", 0);
                    String displayName = "";
                    String path = intent.getStringExtra("com.melberio.alonalaonwae.extra.TO_PATH");
                    // The notification shows only the last path segment: "/data/audio/song.mp3"
                    // becomes "song.mp3". A backslash is tried only if there is no slash, and a
                    // path with neither is shown whole.
                    if (path != null) {
                        displayName = path;
                        int slashPos = displayName.lastIndexOf('/');
                        if (slashPos < 0)
                            slashPos = displayName.lastIndexOf('\\');
                        if (slashPos >= 0)
                            displayName = displayName.substring(slashPos + 1);
                    }
                    // The longs are cast to int for setProgress, so counts above Integer.MAX_VALUE
                    // do not keep their value.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Same id as the foreground notification, so this replaces it in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.melberio.alonalaonwae.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melberio.alonalaonwae.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // A pending download of a file no longer selected still lowers the counter below.
                    if (selectedFile || cache.contains(fromUri))
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    else if (!isPendingDownload(fromUri))
                        return;
                    // Same rule as for DOWNLOADED: selected downloads and ones still pending here
                    // lower the counter exactly once.
                    boolean reduceActiveOps = false;
                    if (selectedFile)
                        reduceActiveOps = true;
                    else if (isPendingDownload(fromUri))
                        reduceActiveOps = true;
                    if (reduceActiveOps) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeOperations;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.melberio.alonalaonwae.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.melberio.alonalaonwae.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // A pending download of a file no longer selected still lowers the counter below.
                    if (selectedFile || cache.contains(fromUri))
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    else if (!isPendingDownload(fromUri))
                        return;
                    // A non-empty message is sent with the URI; otherwise only the generic error
                    // is sent.
                    String errorMessage = intent.getStringExtra("com.melberio.alonalaonwae.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(fromUri, errorMessage);
                    else
                        broadcastError();
                    boolean reduceActiveOps = false;
                    if (selectedFile)
                        reduceActiveOps = true;
                    else if (isPendingDownload(fromUri))
                        reduceActiveOps = true;
                    if (reduceActiveOps) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeOperations;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        /**
         * Rebroadcasts the downloader's DOWNLOADING under the service's own action, with the same
         * URI and path.
         */
        private void broadcastDownloading(String fromUri, String filePath) {
            Intent intent = new Intent();
            intent.setAction("com.melberio.alonalaonwae.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melberio.alonalaonwae.extra.FROM_URI", fromUri);
            intent.putExtra("com.melberio.alonalaonwae.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(intent);
        }
    };

    /**
     * Outcomes of recording a download into a non-selected cache file. They end the pending
     * download only if the DOWNLOADED branch has not already done so.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melberio.alonalaonwae.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melberio.alonalaonwae.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String filePath = intent.getStringExtra("com.melberio.alonalaonwae.extra.PATH");
                    // Autoplay is read from the SAVED broadcast, so it fires only if
                    // AudioCacheUpdater passes these extras back.
                    boolean autoplay = intent.getBooleanExtra("com.melberio.alonalaonwae.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.melberio.alonalaonwae.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A download counted here lowers activeOperations. Either way DOWNLOADED is
                    // sent once for the recorded path.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, filePath);
                        --activeOperations;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(fromUri, filePath);
                }
            } else if ("com.melberio.alonalaonwae.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melberio.alonalaonwae.extra.KEY");
                // Failed or cancelled updates of downloads no longer pending are ignored, and no
                // error is broadcast.
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeOperations;
                    if (activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.melberio.alonalaonwae.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.melberio.alonalaonwae.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeOperations;
                    if (activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        return true;
    }

    // PUBLIC API

    public final void setItemPinned(String fromUri, boolean pinned) {
        // The setters do nothing once onDestroy has cleared cache. Otherwise they change the
        // active map, whose status callback stamps lastChangeTime.
        if (cache != null) {
            cache.setPinned(fromUri, pinned);
        }
    }

    public final void setItemSize(String fromUri, int size) {
        if (cache != null) {
            cache.setSize(fromUri, size);
        }
    }

    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(fromUri, size, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean queueDownload(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Returns true when the download is already pending, when the item is cached and its file
     * exists (READY plus ALREADY_IN_CACHE), or when a new download was started. It returns false
     * for a missing cache or URI, or without connectivity. A cached item whose file is gone falls
     * through and is fetched again.
     */
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pending) {
        if(isPendingDownload(fromUri))
            return true;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;
        // With overwrite unset, an existing cached file short-circuits the download.
        if(overwrite == false && cache.isCached(fromUri)) {
            String filePath = cache.getFilePath(fromUri);
            if (new File(filePath).exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }
        if(!ConnectivityUtil.isConnected())
            return false;
        // The foreground notification is posted, and activeOperations raised, only once a download
        // is really started, so each raise is matched by the downloader's final broadcast.
        startForegroundNotification(notification);
        // Order matters: the status becomes QUEUED and the target directory exists before the file
        // name is generated and stored, so the TO_PATH read back from the map is the new path.
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        File directory = new File(cache.getDirectory());
        directory.mkdirs();
        String tempPath = cache.generateFileName(fromUri);
        cache.setFileName(fromUri, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.melberio.alonalaonwae.extra.FROM_URI", fromUri);
        intent.putExtra("com.melberio.alonalaonwae.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.melberio.alonalaonwae.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.melberio.alonalaonwae.extra.AUTOPLAY", autoplay);
        // Tagging with currentFile lets FileDownloaderReceiver decide later whether the result
        // belongs to the selection at that moment.
        intent.putExtra("com.melberio.alonalaonwae.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.melberio.alonalaonwae.extra.TIMESTAMP", System.currentTimeMillis());
        if (pending != null)
            intent.putExtra("com.melberio.alonalaonwae.extra.AUTOPLAY_INTENT", pending);
        intent.putExtra("com.melberio.alonalaonwae.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.melberio.alonalaonwae.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        this.startService(intent);
        // Marked pending only after the start, so a call that returned early never leaves a stray
        // pending entry.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The FileDownloader CANCEL request carries
     * the same URI and file tag, and its CANCELLED broadcast lowers the counter.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return;
        CacheItem.Status status = cache.getStatus(fromUri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent(
                    "com.melberio.alonalaonwae.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
            );
            intent.putExtra("com.melberio.alonalaonwae.extra.FROM_URI", fromUri);
            intent.putExtra("com.melberio.alonalaonwae.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.melberio.alonalaonwae.extra.AUDIO_CACHE_FILENAME", currentFile);
            this.startService(intent);
        }
    }

    /**
     * Selecting the current file does nothing. The first selection merges, so entries set before
     * any file was chosen move into the selected map. Later switches register and save the old map
     * under its own name, then switch without merging. With no cache, it switches directly.
     */
    public final void selectFile(String file) {
        if (file.length() <= 0)
            return;

        if (cache != null) {
            if (file.equals(currentFile))
                return;

            if (currentFile == null || currentFile.length() <= 0) {
                switchCache(file, true);
                return;
            }

            putCacheMap(currentFile, cache);
            saveCache(currentFile);
        }
        switchCache(file, false);
    }

    /**
     * Asks the loader to read another cache file for merging into the current one; the work
     * completes in the LOADED merge branch. Files marked not found and the current file itself are
     * skipped.
     */
    public final void mergeAndDelete(final String file) {
        if (file.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + file, false);
            if (!notFound && !file.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.melberio.alonalaonwae.extra.FILENAME", file);
                intent.putExtra("com.melberio.alonalaonwae.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns false without a cache, URI, connectivity or cached entry. It returns true otherwise,
     * even when the path is empty and nothing is changed. The file is deleted in the background;
     * on success the item is unpinned, set READY and DELETED is broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;
        if(!ConnectivityUtil.isConnected())
            return false;
        if(!cache.isCached(fromUri))
            return false;
        final String filePath = cache.getFilePath(fromUri);
        if(filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            cache.setPinned(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, filePath);
                        } else
                            broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                    }
                });
                deleteTask.execute(filePath);
            } else {
                cache.setPinned(fromUri, false);
                cache.setStatus(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    // PUBLIC UTILITIES
    public final CacheItem getItem(String fromUri) {
        // After onDestroy these return neutral values: an empty item, false, or "".
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isAvailable(String fromUri) {
        return (cache != null) ? cache.contains(fromUri) : false;
    }

    public final boolean isCached(String fromUri) {
        return (cache != null) ? cache.isCached(fromUri) : false;
    }

    public final String getFilePath(String fromUri) {
        return (cache != null) ? cache.getFilePath(fromUri) : "";
    }

    public final String getTempPath(String fromUri) {
        return (cache != null) ? cache.getTempPath(fromUri) : "";
    }

    public final String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }
}
