package com.mivorio.dev842139.app1073798;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache's entries, keyed by track uri, in the order they were added. It holds at
 * most maxItems entries: adding one more drops the oldest, deleting its file and reporting that
 * through deleteListener. Each item's file lives in one directory under the app's cache folder,
 * set by init(Context). Every change of an item's status or downloaded flag is told to
 * statusListener, outside the map's lock. The map is saved and loaded whole with Java
 * serialization (the listeners are not saved); hold its lock while writing it.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A shared map that never holds an entry. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    private static volatile String directory;

    transient volatile AudioCacheManager.StatusListener statusListener;

    transient volatile DeleteListener deleteListener;

    private final int maxItems;

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * Places the files of every map in the "audio" folder of the app's cache folder.
     */
    static void init(Context context) {
        directory = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * True when the item was downloaded and its file is still there.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned && item.fileName.length() > 0
                && new File(getDirectory(), item.fileName).exists();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the item, or CacheItem.empty() when the key is absent.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    public String getDirectory() {
        String dir = directory;
        return dir != null ? dir : "";
    }

    /**
     * The item's file name within getDirectory(), or "" when it has none.
     */
    public synchronized String getCachedFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The full path of the item's file, or "" when it has none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.length() == 0)
            return "";
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * A path in getDirectory() for the key's file: a name derived from the uri, with the uri's
     * file extension when it has one. The same key always gives the same path.
     */
    public String createFilePath(String key) {
        String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0)
            name += "." + extension;
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Records the file of the key; only its name is kept, as the file lives in getDirectory().
     */
    public synchronized void setFilePath(String key, String path) {
        obtain(key).fileName = path != null ? new File(path).getName() : "";
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed)
            notifyStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            changed = item.status != status;
            item.status = status;
        }
        if (changed)
            notifyStatus(key, status);
    }

    /**
     * Sets the downloaded (pinned) flag; a change is told to statusListener with the item's status.
     * An item no longer downloaded leaves status DOWNLOADED for NONE.
     */
    public void setDownloaded(String key, boolean downloaded) {
        boolean changed;
        CacheItem.CacheItemStatus status;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.pinned != downloaded;
            item.pinned = downloaded;
            if (!downloaded && item.status == CacheItem.CacheItemStatus.DOWNLOADED)
                item.status = CacheItem.CacheItemStatus.NONE;
            status = item.status;
        }
        if (changed)
            notifyStatus(key, status);
    }

    /**
     * Copies the other map's entries into this one; where both hold a key, the other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), copyOf(entry.getValue()));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
            trim();
        }
    }

    /**
     * The key's item, added when absent. Call with the lock held.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest entries beyond maxItems, deleting their files. Call with the lock held.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxItems && iterator.hasNext()) {
            Map.Entry<String, CacheItem> oldest = iterator.next();
            iterator.remove();
            String fileName = oldest.getValue().fileName;
            if (fileName.length() > 0) {
                File file = new File(getDirectory(), fileName);
                if (file.exists()) {
                    boolean success = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onFileDeleted(oldest.getKey(), file.getPath(), success);
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItem.CacheItemStatus status) {
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.pinned = item.pinned;
        copy.status = item.status;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
}
