/*
 * Saves a cache map while in the foreground. onHandleIntent looks up the map registered under the
 * requested file name in AudioCacheService, writes it through writeCacheFile, and reports SAVED or
 * ERROR by local broadcast before leaving the foreground. AudioCacheUpdater reuses the
 * notification and the writer.
 */
package com.melberio.alonalaonwae;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.melberio.alonalaonwae.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** What a cache file service shows while it works in the foreground. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    static void writeCacheFile(Context context, String file, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces earlier contents, so the file holds only the map's current lines.
        try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // AudioCacheUpdater shows its notice under the same id.
        startForeground(R.id.audio_cache_file_notification, foregroundNotification(this));
        String file = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        // ERROR stands unless a registered map is found and fully written; an unknown file name
        // writes nothing.
        String result = "ERROR";
        if (map != null) {
            try {
                writeCacheFile(this, file, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.melberio.alonalaonwae.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Runs on every path after the broadcast; true also removes the notification.
        stopForeground(true);
    }
}
