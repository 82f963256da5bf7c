/*
 * Records a finished download for a cache file. onHandleIntent takes the file's map from
 * AudioCacheService, or reads the file, or starts an empty map. It marks the key as downloaded and
 * pinned under its file name, writes the map back and broadcasts SAVED or ERROR with the key.
 */
package com.melberio.alonalaonwae;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in the map of a cache file that is not selected, and writes that file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.melberio.alonalaonwae.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.melberio.alonalaonwae.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return at once, with no notification and no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.foregroundNotification(this));
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String file = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                // A map read here is not registered with AudioCacheService; it only serves this
                // write.
                try {
                    map = AudioCacheLoader.readCacheFile(this, file);
                } catch (FileNotFoundException e) {
                    // A file that does not exist yet is not an error; other read failures reach
                    // the outer catch and report ERROR.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // Only the name is kept; getFilePath later joins it to the map's directory.
            map.setFileName(key, new File(path).getName());
            // With a pin and a file name the item counts as cached, and trim skips it.
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeCacheFile(this, file, map);
            broadcast.setAction("com.melberio.alonalaonwae.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.melberio.alonalaonwae.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
