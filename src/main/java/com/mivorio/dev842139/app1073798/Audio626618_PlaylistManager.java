/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a saved playlist file
 * and rejects it if it is too old, an EXPAND intent builds a new playlist from the current one
 * plus tracks from four string-array resources, and a SAVE intent writes the current playlist to a
 * file. The static currentPlaylist is the hand-off between steps: expand and save read it, and
 * load and expand replace it. Every status change goes through setStatus, which commits it to
 * shared preferences so the static helpers can read it from any context. CANCEL is handled in
 * onStartCommand, which sets flags that the running load or expand checks.
 */
package com.mivorio.dev842139.app1073798;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  Intent service that loads, expands and saves a playlist on its worker thread and reports the results
 *  through local broadcasts. The current status is also kept in shared preferences so that it can be
 *  queried with the static helpers below.
 */
public class Audio626618_PlaylistManager extends IntentService {
    /**
     * Replaced on every load and every save, so it refers to whichever operation ran last;
     * onStartCommand and onDestroy mark it cancelled from outside the worker thread, hence
     * volatile.
     */
    private volatile Playlist.PlaylistLoader                    playlistLoader;
    /**
     * Set only by EXPAND and kept afterwards, so later LOAD requests still see its cancelled state
     * in their cancellation check.
     */
    private volatile Playlist.PlaylistBuilder                   playlistExpander;
    private                 LocalBroadcastManager               localBroadcastManager;
    /**
     * Written by onStartCommand on the calling thread and read by onHandleIntent on the worker
     * thread; no shown code clears it once set.
     */
    private volatile boolean                                    cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
     * its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus                             status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist                                     currentPlaylist;

    /**
     * Common prefix for the action and broadcast strings; receivers must match the full prefixed
     * strings.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app1073798.Audio626618.PlaylistManager.";
    }
    public Audio626618_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio626618_PlaylistManager");
    }
    // Actions this service handles
    private static final String ACTION_CANCEL                   = getActionPrefix() + "action.CANCEL";
    /**
     * onHandleIntent and onStartCommand match these with equals, so a sender must use these exact
     * strings.
     */
    private static final String ACTION_LOAD                     = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND                   = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE                     = getActionPrefix() + "action.SAVE";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * LOADED carries filename and playlist id, NOT_LOADED carries filename and status, SAVED
     * carries filename, EXPANDED carries playlist id, and ERROR carries status plus whichever of
     * filename and playlist id is non-null.
     */
    private static final String BROADCAST_PLAYLIST_LOADED       = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED        = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR                 = getActionPrefix() + "broadcast.ERROR";

    // Extra data
    private static final String EXTRA_FILES_RES_ID              = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILES_RES_ID";
    /**
     * These keys use a different prefix from the action strings, and are both read from incoming
     * intents and written to outgoing broadcasts.
     */
    private static final String EXTRA_TITLES_RES_ID             = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME                  = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS         = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID               = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                    = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.STATUS";

    /**
     * Single preference key; every status write overwrites the previous value.
     */
    private static final String DEFAULT_STATUS_KEY              = "STATUS";
    private static final String PREFERENCES_NAME                = "com.mivorio.dev842139.app1073798.Audio626618.PlaylistManager";

    // One day
    private static final long DEFAULT_PLAYLIST_MAX_AGE          = 86400000L;


    /**
     *  Generate intent to load a new playlist
     * @param packageContext    Most likely the calling activity's this
     * @param filename          Name of playlist
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        // The max age of 0 disables the age check in loadPlaylist, so a playlist loaded through
        // this intent is never rejected as STALE.
        Intent intent                       = new Intent(ACTION_LOAD, null, packageContext, Audio626618_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     *  Load given playlist (blocking call)
     * @param filename          Name of playlist
     * @param maxAgeMilliSecs   Age at which to reject saved playlist as being too old. Use 0 or less to disable saved playlist age check
     * @return                  The loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist                           = null;
        playlistLoader                              = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Time is taken before open so the age is measured from the start of the request,
                // not after the file is read.
                long now = System.currentTimeMillis();      // Reference time for the age check
                playlistLoader.open(this, filename);
                // If the loader was cancelled or failed, nothing is read and status stays at
                // whatever the caller set, LOADING in onHandleIntent, and null is returned.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long deltaTime = (now - playlistLoader.savedTimeMillis);
                    // A negative delta, meaning the saved time lies in the future, is rejected as
                    // well; with a max age of one day (86400000) and a file saved 90000000 ms ago,
                    // the delta exceeds the limit and the result is STALE with a null playlist.
                    if (maxAgeMilliSecs > 0 && (deltaTime < 0 || deltaTime > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // LOADED and replaces currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Requires a non-null playlist and a non-null, non-empty filename; otherwise nothing is
        // written and the error path at the end runs.
        if (!(playlistToSave == null || filename == null) && !"".equals((filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = (playlistToSave != null ? new Playlist.PlaylistLoader(playlistToSave) : null);   // Loader instance used for saving the given playlist
            if (playlistLoader != null) {
                 try {
                     playlistLoader.save(this, filename);
                     setStatus(PlaylistStatus.SAVED);
                     broadcastPlaylistSaved(filename);
                     // Returning here skips the shared error path below; an IOException from save
                     // falls through to it instead.
                     return;
                 } catch (IOException ex) {
                     ex.printStackTrace();
                 }
            }
        }
        // Reached for invalid arguments and for failed saves alike, so both report ERROR_SAVING
        // with the filename, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(Audio626618_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(Audio626618_PlaylistManager.BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the field, so the status sent is the one set just before this call.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(localIntent);
    }


    /**
     * Keeps the volatile field and the stored preference in step so in-service checks and static
     * helpers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(DEFAULT_STATUS_KEY, status);
    }
    /**
     * Stores the given status under the given key in the shared preferences.
     *
     * @param key       Preference key
     * @param status    Status to store
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences.Editor ed         = null;
        SharedPreferences sp                = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so a status set on the worker thread is stored
                // before the next step broadcasts, and any later read through getStatus sees it.
                ed.commit();
            }
        }
    }

    /**
     * Reads the last stored status from the shared preferences.
     * @param contextWrapper    Context used to open the preferences
     * @return                  The stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status                   = PlaylistStatus.UNKNOWN;
        SharedPreferences sp                    = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(DEFAULT_STATUS_KEY)) {
            // Round-trips the name written by putStatus; valueOf throws IllegalArgumentException
            // if the stored string is not a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(sp.getString(DEFAULT_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Based on the stored status, so it reflects the last setStatus call, even one made by an
        // earlier service instance.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status                   = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status                   = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every broadcast helper uses it.
        localBroadcastManager               = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left alone and the
        // save is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // The expander is cancelled regardless of status, as long as it is running or pending.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = false;
        Playlist savedPlaylist  = null;
        Playlist expandedPlaylist = null;
        String savedOrInputFilename = null;
        int filesResId          = 0;
        int titlesResId         = 0;
        int descsResId          = 0;
        int trackTypesResId     = 0;
        String playlistId       = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio626618_PlaylistManager.EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                long maxAge     = intent.getLongExtra(Audio626618_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio626618_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancelled expander left over from an earlier EXPAND also makes this load
                    // report CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(Audio626618_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                Audio626618_PlaylistManager.currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(localIntent);
                            }
                        }
                        else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(Audio626618_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING if the loader was cancelled or failed without an exception.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
                else {
                    // Reached for a null or empty filename; the error broadcast then carries no
                    // filename when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds on whatever playlist a previous load, expand or
                // setCurrentPlaylist left here.
                savedPlaylist  = Audio626618_PlaylistManager.currentPlaylist;
                if (savedPlaylist != null) {
                    playlistId    = savedPlaylist.id;
                    // Missing resource IDs default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four.
                    filesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descsResId      = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    savedOrInputFilename   = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag set, savePlaylist
                    // later reports ERROR_SAVING; an empty filename turns saving off.
                    saveAfterExpanding = !"".equals(savedOrInputFilename) && intent.getBooleanExtra(Audio626618_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylist.id);
                        return;
                    }
                    else if (savedPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            this.playlistExpander = new Playlist.PlaylistBuilder(savedPlaylist.id, savedPlaylist.name);
                            if (playlistExpander != null) {
                                // The four arrays are passed to addTracks as parallel lists of
                                // file, title, description and type per track.
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descs = r.getStringArray(descsResId);
                                String[] types = r.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                // Copying these from the saved playlist keeps its options,
                                // properties, settings and extras in the expanded one.
                                expander.options    = savedPlaylist.options;
                                expander.properties = savedPlaylist.properties;
                                expander.settings   = savedPlaylist.settings;
                                expander.extras     = savedPlaylist.extras;
                                expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                    // Checked after building because onStartCommand can cancel the expander while
                    // addTracks or build runs.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(Audio626618_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before broadcasting, as in LOAD, so
                            // receivers read the expanded playlist.
                            Audio626618_PlaylistManager.currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so status moves on to SAVING and
                            // then SAVED or ERROR_SAVING.
                            this.savePlaylist(expandedPlaylist, savedOrInputFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savedPlaylist = Audio626618_PlaylistManager.currentPlaylist;
                String filename  = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename is reported as ERROR_SAVING by
                // savePlaylist.
                savePlaylist(savedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        // Runs on the thread that delivers the intent, before it is queued for the worker, so a
        // load or expand already running sees the flags at once.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf with no start ID stops the service even if intents are still queued;
                // onDestroy then cancels the expander, and the loader unless a save is running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued to onHandleIntent, where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
