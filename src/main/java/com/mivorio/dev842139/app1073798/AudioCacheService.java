/*
 * Keeps an in-memory map of audio cache items keyed by source URI, ties it to a named cache file
 * that separate loader and saver services read and write, and starts and tracks downloads through
 * a downloader service. Requests arrive as intents in onStartCommand or as direct calls from bound
 * clients, and results come back as local broadcasts that four inner receivers turn into map
 * updates and re-broadcasts under this service's own actions. A static registry maps cache
 * filenames to maps: the map is registered before a save starts, and maps are looked up by name
 * when a load or merge finishes. The fields savingFilename and loadingFilename record the save and
 * load in flight so duplicate requests and stale results are dropped. pendingDownloads and
 * activeDownloadCount track downloads that hold the foreground notification; when the count falls
 * to zero the map is saved if lastChangeTime is newer than lastSaveTime, and the service leaves
 * the foreground.
 */
package com.mivorio.dev842139.app1073798;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Capacity handed to every AudioCacheMap this service constructs, and also returned by
     * getDefaultCacheSize.
     */
    private static final int MAX_ITEM_COUNT = 1024;
    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the current map belongs to. Empty means no file has been opened yet,
     * which openCacheFile treats as "adopt the new file and merge into it" instead of "save the
     * old file first".
     */
    private String currentFilename = "";
    private AudioCacheManager.StatusListener externalListener;
    /**
     * Attached to whichever map is current. Each status change stamps lastChangeTime before
     * broadcasting, which is what makes hasChangedSinceSave report unsaved changes.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus cacheItemStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, cacheItemStatus);
            // The external listener is told after the local broadcast, and only when one has been
            // set.
            if (externalListener != null)
                externalListener.onStatusChanged(key, cacheItemStatus);
        }
    };
    /**
     * Attached to maps so that their delete reports become a DELETED broadcast on success, or an
     * ERROR broadcast whose localized message includes the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * This first map gets the delete callback here, but its status listener is only attached in
     * onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(MAX_ITEM_COUNT, deleteCallback);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Filename of the save in flight, or empty when none. It blocks a second save of the same name
     * and is compared against result broadcasts. It is null until onCreate sets it to empty.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty when none. It plays the same role for loads as
     * savingFilename does for saves.
     */
    private String loadingFilename;
    /**
     * Time in milliseconds of the last status change. Unsaved changes exist while it is greater
     * than lastSaveTime. Both fields start at 0, so a new service reports no changes.
     */
    private long lastChangeTime;
    /**
     * Set when a SAVED result arrives, not when the save starts.
     */
    private long lastSaveTime;
    /**
     * Read by the saver receiver, which loads this file once the running save ends. It is cleared
     * whenever that name is loaded.
     */
    private String queuedFilename = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys with a download in progress, created lazily and set back to null whenever it empties.
     * Every reader must therefore allow for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download started in startDownload and lowered when a pending download
     * finishes, is cancelled or fails. It is clamped at 0, and reaching 0 triggers a save and ends
     * the foreground state.
     */
    private int activeDownloadCount;

    static int getDefaultCacheSize() {
        return MAX_ITEM_COUNT;
    }

    /**
     * ArraySet keeps one copy of each key, so adding a key twice does nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Switches the current map to the one registered for filename. If none is registered, a fresh
     * map is created, registered and loaded asynchronously; the later LOADED broadcast calls back
     * in here and takes the second branch. With useExistingAsBase, the outgoing map is merged into
     * a different registered map, so items gathered before a file was opened are kept.
     */
    private void setCurrentFile(String filename, boolean useExistingAsBase) {
        AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            AudioCacheService.registerCacheMap(filename, cache);
            // The map is registered before the load starts, so the name resolves to a map while
            // the load runs.
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusListener;
            // The identity check stops a map from being merged into itself.
            if (useExistingAsBase && cache != null && newCache != cache)
                newCache.mergeFrom(cache);
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Ignores null or empty names and a second request for the name already loading.
     * loadingFilename is set before the loader starts, so the loader's result can be matched
     * against it.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev842139.app1073798.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Clears the queue entry so the saver receiver does not load the same file a second
            // time.
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    private void saveFile(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Saves the current map under currentFilename only when the timestamps show a change since the
     * last completed save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Re-registers the current map under its name before saving it; openCacheFile calls this
     * before switching files so the outgoing map is written out.
     */
    private void saveCurrentFile() {
        registerCacheMap(currentFilename, cache);
        saveFile(currentFilename);
    }

    /**
     * For example, a change at 5000 and a save at 4000 gives true; a SAVED result at 6000 then
     * moves lastSaveTime past the change and gives false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Does nothing for a missing name, a missing map, or the name already being saved. A request
     * for a different name still starts and replaces savingFilename, so only the latest save's
     * result is matched by the saver receiver.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0 || cacheMap == null)
            return;

        if (filename.equals(savingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The map is registered under the target name before the saver starts, so the name
        // resolves to this map in the process.
        registerCacheMap(filename, cacheMap);

        intent.putExtra("com.mivorio.dev842139.app1073798.extra.FILENAME", filename);
        savingFilename = filename;

        // The saver is started as a foreground service, as ContextCompat requires on newer
        // platforms when starting services from the background.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * This and the other broadcast helpers add CATEGORY_DEFAULT, so a listener's IntentFilter must
     * list that category to match, as this service's own filters do.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1073798.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1073798.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of a download when a non-overwriting request finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1073798.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1073798.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1073798.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1073798.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1073798.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum's name string, with the item key in the FILE extra.
     */
    void broadcastStatus(String key, CacheItem.CacheItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1073798.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a message and the key. The download error path builds the same intent inline.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1073798.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no message and an empty FILE extra, so listeners cannot tell which item or file
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1073798.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1073798.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the helpers first, takes the broadcast manager before anything can broadcast,
     * creates the notification channel, makes sure a real map is current, and then registers the
     * four result receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtil.init(this);
        AudioCacheMap.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. The id "audio_cache" must match the id given to
        // the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the shared EMPTY_CACHE, so later calls mutate a map owned by this
        // service.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Without this, status changes on the initial map would neither stamp lastChangeTime nor
        // broadcast.
        cache.statusListener = statusListener;

        // Each receiver is registered only if not already registered. Each filter lists
        // CATEGORY_DEFAULT, because the matching broadcasts are expected to carry it.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073798.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073798.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Makes savingFilename non-null once the saver receiver is listening.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073798.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Makes loadingFilename non-null once the loader receiver is listening.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073798.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Unregisters the receivers first so no result broadcasts touch the map during teardown.
     * Resetting savingFilename means the final saveIfChanged is not blocked by a save still marked
     * as running.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The map is registered in the static registry by startSaving, so the saver can still
        // reach it after this service is gone.
        saveIfChanged();

        // The map stays in the static registry, so its listeners are detached to stop it from
        // calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // After this, the public accessors take their no-map branches.
        cache = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM have no work here beyond getting the
     * service running. START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev842139.app1073798.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev842139.app1073798.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FILENAME");
            // A missing filename falls back to the current file. If both are empty, startSaving
            // returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED true, the save is skipped when nothing has changed since the
            // last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app1073798.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave())
                saveFile(filename);
        } else if (action.equals("com.mivorio.dev842139.app1073798.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FILENAME");
            // Uses the same fallback as SAVE_CACHE; loadFile ignores a name that is still empty.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev842139.app1073798.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev842139.app1073798.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI");
            // These extras default to false and null when absent.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app1073798.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1073798.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1073798.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev842139.app1073798.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI");
            // The boolean result is discarded here; the outcome reaches listeners through
            // broadcasts.
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * This and the accessors below delegate to the current map. When there is no map, as after
     * onDestroy, they return false, CacheItem.empty() or an empty string, or do nothing.
     */
    public final boolean isCached(String key) {
        if (cache != null)
            return cache.isCached(key);
        else
            return false;
    }

    public final boolean hasItem(String key) {
        if (cache != null)
            return cache.hasItem(key);
        else
            return false;
    }

    public final CacheItem getCacheItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        else
            return CacheItem.empty();
    }

    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        else
            return "";
    }

    public final String getCachedFileName(String key) {
        if (cache != null)
            return cache.getCachedFileName(key);
        else
            return "";
    }

    public final String getFilePath(String key) {
        if (cache != null)
            return cache.getFilePath(key);
        else
            return "";
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        if (cache != null)
            cache.setProgressStatus(key, progress, status);
    }

    public final void setItemDownloaded(String key, boolean isDownloaded) {
        if (cache != null)
            cache.setDownloaded(key, isDownloaded);
    }

    /**
     * The filename must be non-null, and an empty name is ignored. If no file is open yet, the
     * current map is merged into the new file's map. If another file is open, it is saved first
     * and the new map is taken as it is. Opening the current file again does nothing, and with no
     * map the switch happens without a merge.
     */
    public final void openCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(currentFilename)) {
                    if (currentFilename == null || currentFilename.length() <= 0)
                        setCurrentFile(filename, true);
                    else {
                        saveCurrentFile();
                        setCurrentFile(filename, false);
                    }
                }
            } else {
                setCurrentFile(filename, false);
            }
        }
    }

    /**
     * Returns true if the key is already pending, if a non-overwriting request finds the file on
     * disk, or if a download was started. It returns false with no map, an empty key, or no
     * connectivity. A cached entry whose file is missing falls through to a fresh download.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key))
            return true;

        if (cache != null && key != null && key.length() > 0) {
            /* If we're not overwriting, report a file that is already cached. */
            if (!overwrite && cache.isCached(key)) {
                // The path is checked on disk because the map can mark an item cached after its
                // file has gone.
                String path = cache.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            if (ConnectivityUtil.isOnline()) {
                // Ensure notification is up
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // QUEUED is set before the downloader starts so that cancelDownload accepts the
                // key straight away.
                cache.setStatus(key, CacheItem.CacheItemStatus.QUEUED);
                // Creates the cache directory if it is missing. The result is ignored, and an
                // existing directory is fine.
                new File(cache.getDirectory()).mkdirs();
                // The generated target path is stored in the map and then sent as TO_PATH, so the
                // map and the downloader agree on where the file goes.
                String filename = cache.createFilePath(key);
                cache.setFilePath(key, filename);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev842139.app1073798.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.mivorio.dev842139.app1073798.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev842139.app1073798.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file. The downloader receiver compares
                // this tag with currentFilename, so a result that arrives after a file switch is
                // routed to AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev842139.app1073798.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev842139.app1073798.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev842139.app1073798.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The overwrite argument only decides whether the cached-file shortcut above is
                // skipped; the downloader receives false either way.
                intent.putExtra("com.mivorio.dev842139.app1073798.extra.OVERWRITE", false);
                // Lists text/html as a response type the downloader should not accept for this
                // download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev842139.app1073798.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The key joins pendingDownloads only after the downloader has been started.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Skips an empty name, a name already marked not found, and the current file; a null name
     * would throw. The loader's LOADED result, flagged MERGE_AND_DELETE, is handled in
     * AudioCacheLoaderReceiver, which folds that file into the current one and deletes it.
     */
    public final void mergeAndDeleteFile(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev842139.app1073798.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev842139.app1073798.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING, and only sends CANCEL to the downloader.
     * Status and counters change later, when its CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheItemStatus status = cache.getStatus(key);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev842139.app1073798.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev842139.app1073798.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev842139.app1073798.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Requires connectivity as well as a map and a non-empty key. It returns true whenever the key
     * is cached, even if the path is empty or the deletion is still running; the actual outcome
     * arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0 && ConnectivityUtil.isOnline()) {
            if (cache.isCached(key)) {
                final String path = cache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The callback keeps the map, as onDestroy may clear cache before it runs.
                        final AudioCacheMap map = cache;
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // On success the entry is kept but marked not downloaded and
                                    // READY, so it can be downloaded again.
                                    map.setDownloaded(key, false);
                                    map.setStatus(key, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the flags are reset at once and no
                        // broadcast is sent.
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy. Keys are
     * cache filenames. ConcurrentHashMap rejects null keys and values, which registerCacheMap
     * guards against.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores null or empty names. A null map removes the entry, because ConcurrentHashMap cannot
     * store null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for an
     * unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Persists a flag in the private "AudioCacheService" preferences; for example, the file
     * "cache1" is stored as "notfound_cache1" = true. apply() writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String key = "notfound_" + filename;
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and defaults to false when it is absent.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return false;
        boolean result = false;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
            String key = "notfound_" + filename;
            result = preferences.getBoolean(key, false);
        }
        return result;
    }

    /**
     * Every call raises the count. Reusing the same notification id updates the one notification
     * instead of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A single builder is reused, so text and progress set by one update carry over into later
     * builds until they are overwritten.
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
     * forCurrent is worked out once per intent: the download was tagged with the file that is
     * current now. Each action block accepts a key when forCurrent is true or the current map
     * already holds the item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.mivorio.dev842139.app1073798.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrent || cache.hasItem(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
                    // A key reported as downloading joins pendingDownloads even if it was not
                    // started from this instance.
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.mivorio.dev842139.app1073798.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrent || cache.hasItem(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1073798.extra.AUTOPLAY", false);
                        // The autoplay intent is sent after the map records the file as
                        // downloaded; a cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1073798.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    /* We're not going to do anything about this. */
                                }
                        }
                        // Computed before the key is removed, since removal would make
                        // isPendingDownload false.
                        boolean pending = forCurrent || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Two started downloads leave the count at 2. The first DOWNLOADED brings
                        // it to 1 and the notification stays. The second brings it to 0, which
                        // saves any changes and removes the notification with
                        // stopForeground(true).
                        if (pending) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was tagged with a different cache file, so it is handed to
                    // AudioCacheUpdater with the original extras plus KEY and PATH. The updater's
                    // result is handled in AudioCacheUpdaterReceiver.
                    if (!forCurrent) {
                        String filename = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.AUDIO_CACHE_FILENAME");
                        String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI");
                        String path = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent setDownloadedIntent = new Intent("com.mivorio.dev842139.app1073798.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                                setDownloadedIntent.putExtras(intent.getExtras());
                            setDownloadedIntent.putExtra("com.mivorio.dev842139.app1073798.extra.AUDIO_CACHE_FILENAME", filename);
                            setDownloadedIntent.putExtra("com.mivorio.dev842139.app1073798.extra.KEY", fromUri);
                            setDownloadedIntent.putExtra("com.mivorio.dev842139.app1073798.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev842139.app1073798.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrent || cache.hasItem(key))) {
                    long progress = intent.getLongExtra("com.mivorio.dev842139.app1073798.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev842139.app1073798.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.TO_PATH");

                    // Keeps only the last path segment for display. For example,
                    // "/files/audio/song.mp3" becomes "song.mp3"; backslashes are tried when there
                    // is no slash, and a null path shows as empty text.
                    String fileName = "";
                    if (path != null) {
                        fileName = path;
                        int index = fileName.lastIndexOf('/');
                        if (index < 0)
                            index = fileName.lastIndexOf('\\');
                        if (index >= 0)
                            fileName = fileName.substring(index + 1);
                    }

                    // Byte counts are cast to int for the progress bar, and the result replaces
                    // the foreground notification under the same id.
                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false);
                    Notification notification = builder.build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev842139.app1073798.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrent || cache.hasItem(key))) {
                    // The status changes whenever the key is accepted, but the counters only move
                    // for downloads of the current file or pending ones.
                    cache.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);
                    if (forCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev842139.app1073798.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrent || cache.hasItem(key))) {
                    cache.setStatus(key, CacheItem.CacheItemStatus.ERROR);
                    String error = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        // The error message goes in its own extra, the key in the file extra.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev842139.app1073798.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev842139.app1073798.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.mivorio.dev842139.app1073798.extra.FILE", key);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    // Uses the same bookkeeping as completion and cancel, so a failed download
                    // still releases its share of the foreground count.
                    if (forCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose filename matches savingFilename; results from a superseded save
     * are ignored. All three outcomes clear savingFilename and then load any queued file, but only
     * SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1073798.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1073798.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1073798.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A merge-and-delete result is applied only for a file other than the current one that
            // has a map registered under its name.
            if ("com.mivorio.dev842139.app1073798.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app1073798.extra.MERGE_AND_DELETE", false))
                    {
                        boolean merged = false;
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = deleteCallback;
                                    newCache.statusListener = statusListener;
                                    // The current map's entries are merged into the loaded map.
                                    // That map then becomes current and is registered under
                                    // currentFilename, so the name does not change.
                                    if (newCache != cache && cache != null)
                                        newCache.mergeFrom(cache);
                                    cache = newCache;
                                    AudioCacheService.registerCacheMap(currentFilename, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(path);
                                }

                                // The flag makes mergeAndDeleteFile skip this name from now on,
                                // and the registry entry for the old name is dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping a change makes the next saveIfChanged write out the merged
                            // map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else
                    {
                        // A normal load is applied only if its file is still the current one. If
                        // the registry now holds a different map for this name, the current map's
                        // entries are merged into it before it becomes current.
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1073798.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Matched against loadingFilename so that a cancel for an older load is ignored.
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev842139.app1073798.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FILENAME");
                // For a merge-and-delete, a missing file is only remembered, so it is not retried.
                // For a normal load it is reported as an error when it matches the load in flight.
                if (intent.getBooleanExtra("com.mivorio.dev842139.app1073798.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else
                {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1073798.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.FILENAME");
                // Errors during merge-and-delete are dropped; only an error from the load in
                // flight is broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev842139.app1073798.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads handed to AudioCacheUpdater because they belonged to another
     * cache file. SAVED fires any autoplay intent and broadcasts DOWNLOADED whether or not the key
     * is pending. CANCELLED and ERROR send no broadcast and only release a pending key's share of
     * the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1073798.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1073798.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1073798.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                            /* We're not going to do anything about this. */
                        }
                }
                // As in the downloader receiver, the counter only moves for keys still in
                // pendingDownloads, so a repeated result cannot lower it twice.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev842139.app1073798.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                // A cancelled hand-off releases its pending slot and may end the foreground state.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev842139.app1073798.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                // A failed hand-off releases its pending slot the same way, without any error
                // broadcast.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
