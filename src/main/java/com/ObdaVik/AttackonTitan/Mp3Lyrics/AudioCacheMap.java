package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio files, key (the audio's URI) to CacheItem, least recently used first. Past size
 * entries the eldest one is evicted: its file is deleted and fileRemovedListener told. The files
 * lie in one folder under the external storage directory.
 */
public class AudioCacheMap {
    public interface FileRemovedListener {
        void onFileRemoved(String key, String filePath, boolean wasRemoved);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheEventSource.StatusListener statusListener;
    public volatile FileRemovedListener fileRemovedListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, FileRemovedListener fileRemovedListener) {
        this.fileRemovedListener = fileRemovedListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                removeFile(eldest.getValue());
                return true;
            }
        };
    }

    private void removeFile(CacheItem item) {
        if (item.fileName != null) {
            File file = new File(getCachePath(), item.fileName);
            boolean removed = !file.exists() || file.delete();
            FileRemovedListener listener = fileRemovedListener;
            if (listener != null) {
                listener.onFileRemoved(item.key, file.getPath(), removed);
            }
        }
    }

    /** The entry for key, added when there is none. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /** The app's own folder on the external storage, which it may write without a permission. */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.ObdaVik.AttackonTitan.Mp3Lyrics/files/AudioCache").getPath();
    }

    /** A new name for key's file, keeping the extension of its URL. */
    public String createFileName(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return UUID.randomUUID() + (extension.isEmpty() ? "" : "." + extension);
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag && item.fileName != null;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item == null ? null : item.fileName;
    }

    /** Null while key has no file name. */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName == null ? null : new File(getCachePath(), fileName).getPath();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public synchronized void setValue(String key, int value) {
        item(key).value = value;
    }

    /** statusListener hears of every change. */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            CacheEventSource.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setValueAndStatus(String key, int value, CacheItem.Status status) {
        setValue(key, value);
        setStatus(key, status);
    }

    /** Takes in every entry of other, replacing this map's entry for the same key. */
    public void merge(AudioCacheMap other) {
        List<CacheItem> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem entry : entries) {
                items.put(entry.key, entry);
            }
        }
    }

    /** Saves the entries, eldest first, in the app-private file filename. */
    public synchronized void write(Context context, String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(new ArrayList<>(items.values()));
        }
    }

    /** A map read from the app-private file filename; FileNotFoundException when it is absent. */
    @SuppressWarnings("unchecked")
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            for (CacheItem item : (List<CacheItem>) in.readObject()) {
                map.items.put(item.key, item);
            }
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("not an audio cache file: " + filename, e);
        }
        return map;
    }
}
