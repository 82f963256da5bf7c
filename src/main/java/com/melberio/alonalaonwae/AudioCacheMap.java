package com.melberio.alonalaonwae;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio items of one cache file by their URI, least recently used first. Past its capacity the
 * least recently used item that is not pinned is dropped, with its file.
 *
 * Its file holds a line per item: key, file name, size, status and pinned, separated by tabs.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusCallback statusCallback;
    public volatile MapListener mapListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        trim();
        StatusCallback callback = statusCallback;
        if (changed && callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    public void setPinned(String key, boolean pinned) {
        synchronized (this) {
            obtain(key).pinned = pinned;
        }
        trim();
    }

    public void setSize(String key, int size) {
        synchronized (this) {
            obtain(key).size = size;
        }
        trim();
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public void setFileName(String key, String fileName) {
        synchronized (this) {
            obtain(key).fileName = fileName;
        }
        trim();
    }

    /** A name for the key's audio, the same for the same key, keeping the extension of its path. */
    public String generateFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    public String getFilePath(String key) {
        return pathOf(getItem(key));
    }

    /** The item's file in the cache folder, "" when it has none. */
    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    /** Where a download of the key is written until it is complete. */
    public String getTempPath(String key) {
        return tempPathOf(getFilePath(key));
    }

    static String tempPathOf(String filePath) {
        return filePath.length() > 0 ? filePath + ".part" : "";
    }

    /** Downloads pin an item; it is cached while it is pinned and has a file. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    /** Takes in the other map's items; where both have a key, the other's item wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> taken = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                taken.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(taken);
        }
        trim();
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            text.append(entry.getKey()).append('\t').append(item.fileName).append('\t').append(item.size)
                    .append('\t').append(item.status.name()).append('\t').append(item.pinned).append('\n');
        }
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** IOException for a line that is not an item. */
    public void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("Not a cache item: " + line);
            }
            CacheItem item = new CacheItem();
            item.fileName = fields[1];
            try {
                item.size = Integer.parseInt(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a cache item: " + line, e);
            }
            item.pinned = Boolean.parseBoolean(fields[4]);
            synchronized (this) {
                items.put(fields[0], item);
            }
        }
        trim();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Drops the least recently used items that are not pinned until the capacity holds. */
    private void trim() {
        while (true) {
            String key = null;
            String path = "";
            synchronized (this) {
                if (items.size() <= capacity) {
                    return;
                }
                for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, CacheItem> entry = it.next();
                    if (!entry.getValue().pinned) {
                        key = entry.getKey();
                        path = pathOf(entry.getValue());
                        it.remove();
                        break;
                    }
                }
            }
            if (key == null) {
                return;
            }
            MapListener listener = mapListener;
            if (path.length() > 0) {
                File file = new File(path);
                boolean success = file.delete() || !file.exists();
                if (listener != null) {
                    listener.onDeleted(key, path, success);
                }
            }
        }
    }
}
