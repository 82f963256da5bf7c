/*
 * Loads a cache file on the service's worker thread. readCacheFile turns the app-private file into
 * a fresh AudioCacheMap, and onHandleIntent registers that map with AudioCacheService under the
 * file name. It then announces the outcome by local broadcast. The merge-and-delete flag from the
 * request is echoed back untouched for the receiver to act on.
 */
package com.melberio.alonalaonwae;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it with
 * AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.melberio.alonalaonwae.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.melberio.alonalaonwae.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** A new map of the cache file's items; FileNotFoundException when there is no such file. */
    static AudioCacheMap readCacheFile(Context context, String file) throws IOException {
        try (InputStream in = context.openFileInput(file)) {
            // The map has no listener and the default capacity; readFrom trims past that capacity,
            // deleting the files of any unpinned items it drops.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            map.readFrom(in);
            return map;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // putCacheMap runs only after a complete read, so a failed read registers nothing.
            AudioCacheService.putCacheMap(file, readCacheFile(this, file));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this catch must come first to tell a
            // missing file from a damaged one.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome is the action's suffix, e.g. ...AudioCacheLoader.broadcast.LOADED, so
        // receivers choose by action.
        Intent broadcast = new Intent("com.melberio.alonalaonwae.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
