/*
 * Index of cached tracks guarded by the map's own lock and backed by an access-ordered
 * LinkedHashMap. Every get or put makes an entry the most recently used, and removeEldestEntry
 * evicts the least recently used one. Setters create missing entries through item(), while getters
 * return defaults for missing uris. write and read turn the index into a tab-separated text file
 * and back for AudioCacheSaver and AudioCacheLoader, and merge copies another map in.
 */
package com.garmezo.topsongsselenagomez;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index in memory: a CacheItem per track uri. Every method may be called from any
 * thread. Past its capacity the least recently used entry is dropped, and its downloaded file is
 * deleted and reported to deleteCallback.
 */
public class AudioCacheMap {

    public interface CacheDeleteCallback {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /**
     * With capacity 0 every entry is evicted right after it is put, so EMPTY never holds anything
     * and its setters leave nothing behind. setState on it still tells statusListener, because the
     * uri is always new.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called outside the lock by setState, and only when an entry is new or its state changed.
     */
    public AudioCacheInterface.AudioCacheStatusListener statusListener;
    public CacheDeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteCallback callback) {
        deleteCallback = callback;
        // accessOrder true keeps the least recently accessed entry first, and that is the entry
        // removeEldestEntry is offered after each put.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with capacity 2: adding a third uri makes the size 3, so the eldest
                // entry is removed; at size 2 all entries stay.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only an entry marked downloaded with a non-empty path has a file to delete. Puts
                // happen only under the map's lock, so the file is deleted while that lock is
                // held.
                if (item.cached && item.path.length() > 0) {
                    boolean deleted = new File(item.path).delete();
                    if (deleteCallback != null) {
                        // deleted is false when File.delete did not remove the file, for example
                        // because it was already gone.
                        deleteCallback.onFileDeleted(eldest.getKey(), item.path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The entry of uri, created when missing. The caller holds the lock.
     */
    private CacheItem item(String uri) {
        // get also counts as an access and moves an existing entry to the end.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // This put may evict the eldest entry. With capacity 0 that is the new entry itself,
            // which is still returned but no longer in the map.
            items.put(uri, item);
        }
        return item;
    }

    /**
     * containsKey does not count as an access, so it leaves the eviction order unchanged.
     */
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Creates the entry when missing. A new entry or another state is told to statusListener.
     */
    public void setState(String uri, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(uri);
            // changed is decided before item() creates a missing entry, so a new uri always counts
            // as a change, even when it is set to NONE.
            changed = item == null || item.state != state;
            item(uri).state = state;
        }
        // The listener is called after the lock is released.
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        // A missing uri reads as NONE without creating an entry.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).cached = downloaded;
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        // A missing uri gives an empty path, so getLabel yields an empty name.
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    /**
     * A file in getFolder() named after the uri: its hash, then its last path segment.
     */
    public String createPath(String uri) {
        // Example: a uri whose last segment is "my song.mp3" gives "_my_song.mp3" after the
        // hexadecimal String.hashCode of the whole uri. A uri with no path segment gives only the
        // hash. \w matches only ASCII letters, digits and underscore, so other characters also
        // become "_".
        String name = Uri.parse(uri).getLastPathSegment();
        name = name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "";
        return new File(getFolder(), Integer.toHexString(uri.hashCode()) + name).getPath();
    }

    /**
     * The app's folder on external storage, where the app may write without a permission.
     */
    public String getFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + getClass().getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * The name of the downloaded file, or "".
     */
    public String getLabel(String uri) {
        // File.getName keeps only the last segment of the stored path.
        return new File(getPath(uri)).getName();
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing uri gives CacheItem.empty() and adds no entry; a present one is touched by get
        // and becomes the most recent.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public void setValue(String uri, int value, CacheItem.CacheState state) {
        // The value is set before setState, so a listener told of the new state already sees it.
        // The two calls take the lock separately, so another thread may act between them.
        setValue(uri, value);
        setState(uri, state);
    }

    public synchronized void setValue(String uri, int value) {
        item(uri).value = value;
    }

    /**
     * Copies the entries of other into this map; on the same uri other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // Copies are taken under other's lock alone and put under this map's lock alone, so the
        // two locks are never held together. Putting an existing uri counts as an access and moves
        // it to the end, and entries past the capacity are evicted, deleting their files.
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * One line per entry: uri, state, cached, value and path, split by tabs.
     */
    synchronized void write(OutputStream out) throws IOException {
        // The writer is flushed, not closed; the caller owns and closes out.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Uris and paths must hold no tab or newline, because read splits lines and fields on
            // them.
            writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.cached + "\t" + item.value + "\t" + item.path + "\n");
        }
        writer.flush();
    }

    /**
     * Adds the entries that write wrote. A malformed line throws IllegalArgumentException or
     * IndexOutOfBoundsException.
     */
    synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // The limit -1 keeps trailing empty fields. A line that ends in a tab (an empty path)
            // still yields five fields; without the limit it would yield four, and fields[4] would
            // throw.
            String[] fields = line.split("\t", -1);
            // Lines are applied in file order, so the last line ends up most recent and a repeated
            // uri takes the values of its later line. Lines read before a malformed one stay in
            // the map.
            CacheItem item = item(fields[0]);
            // valueOf needs the exact enum name that write stored.
            item.state = CacheItem.CacheState.valueOf(fields[1]);
            item.cached = Boolean.parseBoolean(fields[2]);
            item.value = Integer.parseInt(fields[3]);
            item.path = fields[4];
        }
    }
}
