/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. A load reads
 * a saved playlist file through a PlaylistLoader and checks its age. An expand rebuilds the
 * current playlist with extra tracks from string-array resources through a PlaylistBuilder, and a
 * save writes the current playlist out. Results go into the static currentPlaylist and are
 * announced by local broadcasts, failures send an error broadcast with the status name, and every
 * status change is persisted so the static getStatus helpers work without binding. Cancel requests
 * are acted on in onStartCommand on the main thread, which flags the live loader and builder.
 */
package com.mivorio.dev842139.app1073798;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background asynchronous loading, expanding and saving of playlists. Delegates most of the work to
 * Playlist helper classes.
 */

public class Audio626624_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use PREFIX, but extras use the shorter EXTRA_PREFIX. Senders and
     * receivers must build keys from the same constant, and getActionPrefix exposes only PREFIX.
     */
    static private final String PREFIX =         "com.mivorio.dev842139.app1073798.Audio626624.PlaylistManager.";
    static private final String EXTRA_PREFIX =   "com.mivorio.dev842139.app1073798.PlaylistManager.";
    /**
     * Actions are matched with equals in onStartCommand and onHandleIntent, so an intent must
     * carry exactly one of these strings to do anything.
     */
    static private final String ACTION_CANCEL =  PREFIX + "action.CANCEL";
    static private final String ACTION_LOAD =    PREFIX + "action.LOAD";
    static private final String ACTION_EXPAND =  PREFIX + "action.EXPAND";
    static private final String ACTION_SAVE =    PREFIX + "action.SAVE";

    /**
     * Broadcast actions go out through LocalBroadcastManager, so only receivers registered in this
     * app process get them; they can build filters from getActionPrefix() plus these suffixes.
     */
    private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_ERROR_BROADCAST = PREFIX + "broadcast.ERROR";

    /**
     * The resource-id extras are read with a default of 0 when absent and handed to getStringArray
     * as they are.
     */
    private static final String EXTRA_FILENAME =             EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =         EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =   EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; createLoadIntent sets 0,
     * while a load intent lacking this extra gets a one-day limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =          EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries status.name() as it stands when the error or not-loaded broadcast is sent.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * One preferences file shared by setStatus and the static getStatus, holding a single entry
     * under PREF_STATUS.
     */
    private static final String SHARED_PREF_FILENAME = "com.mivorio.dev842139.app1073798.Audio626624.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so that the playlist outlives each service instance within the process. Expand and
     * save read it, load and expand replace it, and other components reach it through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; it starts at UNKNOWN for each instance, whereas the persisted copy outlives
     * instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /** Creates and wraps an Intent that will request an asynchronous load of a playlist document.
     *
     * @param context The application context.
     * @param fileName The name of the playlist file.
     * @return An intent that will request the app service load a playlist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service; the max age of 0 disables the staleness check, so
        // a saved file is accepted whatever its saved time.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio626624_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, fileName);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /** Calls the super-class constructor with an identifying string.
     *
     */
    public Audio626624_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio626624_PlaylistManager");
    }

    /**
     * Only the action and broadcast prefix is exposed; extra keys use EXTRA_PREFIX.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Saves through a new PlaylistLoader that wraps the playlist, stored in the field so cancel
     * and onDestroy can reach it. A null playlist, a null or empty name, or an IOException all end
     * in ERROR_SAVING plus an error broadcast with the file name; success sets SAVED, sends the
     * saved broadcast and returns before the error path.
     */
    private void savePlaylist(Playlist loadedPlaylist, String fileName) {

        if (loadedPlaylist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // save the results
            loader = new Playlist.PlaylistLoader(loadedPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                // saved successfully
                setStatus(PlaylistStatus.SAVED);
                // announce the result
                sendSavedBroadcast(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both for invalid input and after an IOException has been caught above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * These hold the latest loader and builder so onStartCommand and onDestroy, on the main
     * thread, can cancel work running on the worker thread; volatile makes a newly assigned
     * reference visible there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a cancel intent and not cleared anywhere shown, so once set, each later load and
     * expand on this instance ends as cancelled; saves do not check it.
     */
    private volatile boolean cancelled;

    /**
     * Every state change is also persisted, so the static getStatus helpers can see it from other
     * components without binding.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before persisting, and the broadcast helpers read status.name(), so a
        // broadcast sent after this call carries the new value.
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // The support LocalBroadcastManager keeps every broadcast from this service inside the app
        // process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use while the status is SAVING is left running, so a save in progress is not
        // cancelled here; a load in progress is cancelled by setting the loader state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // need to cancel the loading thread
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, since expanding has nothing to write.
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            // need to cancel the building thread
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // special handling for cancel action
        if (intent != null) {
            // IntentService handles intents in order, so a queued cancel would only be seen after
            // the current work ends; acting here stops that work now. The intent still goes to
            // super below and later reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // result must be no older than one day by default
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            Playlist result = loadPlaylist(fileName, maxAgeMillisecs);
            // loadPlaylist returns null without setting a status when the loader is cancelled, so
            // cancellation is detected here after it returns; the builder check also catches a
            // builder cancelled during an earlier expand.
            if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            // A null result that was not cancelled comes from a stale file, a missing file, an
            // IOException or a loader that reported failure; the status name in the broadcast
            // tells these apart, and it stays LOADING for the last case.
            if (result != null) {
                handleLoadResult(result, fileName);
            } else {
                sendPlaylistNotLoadedBroadcast(fileName);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a call to setCurrentPlaylist during the build does not
            // change which playlist is expanded.
            Playlist existingPlaylist = currentPlaylist;
            if (existingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String playlistId = existingPlaylist.id;
            Playlist result = null;
            int resourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing file name gives null, which is not equal to "", so this can be true with a
            // null name; savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Checked before any resources are read, so a cancel that arrived earlier skips the
            // build entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, existingPlaylist.id);
                result = null;
                return;
            } else if (existingPlaylist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    builder = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
                    if (builder != null) {
                        String[] filePaths = resources.getStringArray(resourceId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] types = resources.getStringArray(trackTypesId);
                        // These fields, with the id and name passed to the constructor, are
                        // carried from the existing playlist by assignment, so only the added
                        // tracks set the expanded playlist apart.
                        builder.options = existingPlaylist.options;
                        builder.properties = existingPlaylist.properties;
                        builder.settings = existingPlaylist.settings;
                        builder.extras = existingPlaylist.extras;
                        result = builder.addTracks(filePaths, titles, descriptions, types).build();
                    }
                }
            }
            // builder.cancel() can arrive from the main thread while addTracks or build is
            // running, so the builder is asked after they return.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            } else if (result != null) {
                // AudioService is told first, then handleExpandResult replaces currentPlaylist and
                // broadcasts, and the optional save writes this result rather than rereading
                // currentPlaylist.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(result);
                handleExpandResult(result);
                if (saveAfterExpanding) {
                    savePlaylist(result, saveFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Set here and again inside savePlaylist, which also guards its own inputs.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            Playlist loadedPlaylist = currentPlaylist;
            // Saves whatever playlist is current when this intent is handled, which may be one
            // that a queued expand produced just before.
            savePlaylist(loadedPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Includes the status name so receivers can tell a stale, missing or failed load apart.
     */
    private void sendPlaylistNotLoadedBroadcast(String fileName) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(PLAYLIST_NOT_LOADED);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_STATUS, status.name());
        broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadCastIntent);
    }

    private void handleLoadResult(Playlist loadedPlaylist, String fileName) {
        if (loadedPlaylist != null) {
            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction(PLAYLIST_LOADED);
            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is published before broadcasting, so receivers that call
            // getCurrentPlaylist see the new one.
            currentPlaylist = loadedPlaylist;
            broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcaster.sendBroadcast(broadCastIntent);
        }
    }

    /**
     * Like handleLoadResult, this publishes the playlist before broadcasting; only the id is sent,
     * with no file name.
     */
    private void handleExpandResult(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction(PLAYLIST_EXPANDED);
            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(broadCastIntent);
        }
    }

    /**
     * commit writes synchronously, so another component calling getStatus reads the new value as
     * soon as this returns.
     */
    private void saveStatus(String statusPref, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(statusPref, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The file name and id extras are left out when null, so receivers must test for them; the
     * status is always included.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(PLAYLIST_ERROR_BROADCAST);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadCastIntent);
    }

    private void sendSavedBroadcast(String fileName) {
            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction(PLAYLIST_SAVED);
            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(broadCastIntent);
    }

    /**
     * Opens the file first to learn its saved time and reads the full playlist only if the age
     * passes. Returns null on cancellation, loader failure, staleness, a missing file or an
     * IOException, setting a status in the last three cases.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time open itself takes does not count toward the age.
                long loadStart = System.currentTimeMillis();
                loader.open(this, fileName);
                // A cancelled or failed load returns null without changing the status. The caller
                // detects this through loader.isCancelled().
                if (loader.isCancelled() || loader.hasFailed()) {
                    return result;
                }
                // make sure the file not too old
                long age = loadStart - loader.savedTimeMillis;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    // the file is too old or corrupted (in the future?)
                    setStatus(PlaylistStatus.STALE);
                    return result;
                } else {
                    // now convert it to a Playlist
                    result = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before handleLoadResult publishes the playlist as
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist directly; the next expand or save handled by the service works from
     * this value.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        currentPlaylist = loadedPlaylist;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when none has been saved; valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
            String statusName = sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistManagerStatus = PlaylistStatus.valueOf(statusName);
        }
        return playlistManagerStatus;
    }

    /**
     * These helpers read only the persisted value, which onDestroy does not change, so a service
     * destroyed mid-expand still reads as EXPANDING until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
