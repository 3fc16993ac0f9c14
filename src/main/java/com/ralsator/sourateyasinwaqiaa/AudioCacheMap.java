/*
 * An in-memory index from track uri to CacheItem, which records a file path, a downloaded flag, a
 * status and a cache index. A LinkedHashMap in access order keeps the least recently used entry
 * first. Creating or merging entries past capacity evicts from that end and deletes the evicted
 * entry's downloaded file through FileDeleteTask. Reads and writes lock on the map. read and write
 * store the whole map in a versioned binary format. The NULL placeholder refuses every new entry.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file, by uri: at most capacity of them, the least recently used one
 * evicted (and its downloaded file deleted) beyond that. Thread-safe.
 */
public class AudioCacheMap {
    /** Told when an evicted entry's downloaded file was deleted, or could not be. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    private static final int FILE_VERSION = 1;

    /** Shared empty placeholder: writes are ignored. */
    public static final AudioCacheMap NULL = new AudioCacheMap(0, null);

    /**
     * Read each time an eviction's deletion finishes, so a listener set later still receives
     * deletions that are already in flight.
     */
    public DeleteListener deleteListener;
    public CacheHandle.CacheStatusListener statusListener;

    private final int capacity;
    /**
     * Access order means that get, as used by the getters here, also marks an entry as recent;
     * containsKey in isInCache does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The entry of uri, created when missing; null for the placeholder or an empty uri. */
    private CacheItem entry(String uri) {
        // Also keeps null or empty uris from ever becoming keys.
        if (this == NULL || uri == null || uri.isEmpty()) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.get();
            items.put(uri, item);
            // A newly created entry can push the count over capacity; the entry evicted is then
            // the least recently used one, not the new one.
            evict();
        }
        return item;
    }

    private void evict() {
        while (items.size() > capacity) {
            // The iterator's first entry is the least recently accessed one.
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            final String key = eldest.getKey();
            final String path = eldest.getValue().filePath;
            // Only downloaded entries with a path have a file to delete; other entries are simply
            // dropped.
            if (eldest.getValue().downloaded && !path.isEmpty()) {
                new FileDeleteTask(success -> {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, success);
                    }
                }).execute(path);
            }
        }
    }

    /** Copies every entry of other in, replacing this map's entry for the same uri. */
    void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its own lock first, so the two locks are never
        // held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            if (this == NULL) {
                return;
            }
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Each item is copied, so the two maps never share a CacheItem; an existing entry
                // for the same uri is replaced whole.
                items.put(entry.getKey(), entry.getValue().copy());
            }
            evict();
        }
    }

    synchronized boolean isInCache(String uri) {
        return uri != null && items.containsKey(uri);
    }

    void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item == null) {
                return;
            }
            item.status = status;
        }
        // The listener is called after the lock is released, and only when an entry was actually
        // set.
        CacheHandle.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized void setFlag(String uri, boolean downloaded) {
        CacheItem item = entry(uri);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    synchronized boolean isDownloaded(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item != null && item.downloaded;
    }

    /** Absolute download directory on external storage. */
    String getCacheDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.ralsator.sourateyasinwaqiaa/files/audio";
    }

    /** Target path of a new download of uri: its last segment, with a number when taken. */
    synchronized String getFile(String uri) {
        String name = lastSegment(uri).replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty name becomes "audio" and ".mp3" becomes "audio.mp3", so every file has a base
        // name and none is hidden.
        if (name.isEmpty() || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = getCacheDir() + "/" + name;
        // Counts up until a free path is found: if "a_b.mp3" is taken, "a_b-1.mp3", then
        // "a_b-2.mp3", and so on.
        for (int n = 1; isTaken(path, uri); n++) {
            path = getCacheDir() + "/" + base + "-" + n + extension;
        }
        return path;
    }

    /**
     * A path counts as taken when a file already exists there or another uri's entry records it;
     * the entry of uri itself does not count.
     */
    private boolean isTaken(String path, String uri) {
        if (new File(path).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }

    private static String lastSegment(String text) {
        if (text == null) {
            return "";
        }
        String path = text.replaceAll("[?#].*$", "");
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    synchronized String getPath(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item == null ? "" : item.filePath;
    }

    synchronized void setPath(String uri, String path) {
        CacheItem item = entry(uri);
        if (item != null) {
            item.filePath = path == null ? "" : path;
        }
    }

    String getDisplayName(String uri) {
        String path = getPath(uri);
        // Falls back to the uri's last segment when no file path has been recorded.
        return lastSegment(path.isEmpty() ? uri : path);
    }

    synchronized int getCacheIndex(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item == null ? -1 : item.cacheIndex;
    }

    synchronized void setCacheIndex(String uri, int ms) {
        CacheItem item = entry(uri);
        if (item != null) {
            item.cacheIndex = ms;
        }
    }

    void setCacheIndex(String uri, int ms, CacheItem.Status status) {
        setCacheIndex(uri, ms);
        // setStatus is called after setCacheIndex has released the lock, so the status listener
        // never runs under the map's lock.
        setStatus(uri, status);
    }

    synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item == null ? CacheItem.Status.NONE : item.status;
    }

    /** A copy of the entry, a new default one when uri is unknown. */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        // The copy keeps callers from changing the entry without the lock.
        return item == null ? CacheItem.get() : item.copy();
    }

    /** Reads a cache file: version, count, then key, path, downloaded, status, index per entry. */
    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FILE_VERSION) {
            throw new IOException("unknown cache file version");
        }
        // Entries are put straight in without eviction, so a file holding more than the capacity
        // keeps all of them until the next new entry or merge.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = CacheItem.get();
            String key = data.readUTF();
            item.filePath = data.readUTF();
            item.downloaded = data.readBoolean();
            try {
                // An unknown status name ends the read with an IOException, like a bad version
                // number does.
                item.status = CacheItem.Status.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.cacheIndex = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FILE_VERSION);
        data.writeInt(items.size());
        // Entries are written least recently used first, the order read puts them back in.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            data.writeUTF(entry.getKey());
            data.writeUTF(entry.getValue().filePath);
            data.writeBoolean(entry.getValue().downloaded);
            data.writeUTF(entry.getValue().status.name());
            data.writeInt(entry.getValue().cacheIndex);
        }
        data.flush();
    }
}
