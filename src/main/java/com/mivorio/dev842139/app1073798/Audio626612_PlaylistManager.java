/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a larger playlist from the current one plus four string-array resources, and SAVE writes
 * the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static getStatus and is… helpers can report progress without a
 * service instance. Results go out as local broadcasts, and a successful LOAD or EXPAND replaces
 * the static currentPlaylist. CANCEL is handled in onStartCommand on the main thread, where it
 * flags the loader or builder that onHandleIntent checks afterwards.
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

public class Audio626612_PlaylistManager extends IntentService {
    /**
     * Written by EXPAND on the worker thread and read by onStartCommand and onDestroy on the main
     * thread, hence volatile. It stays set after an EXPAND ends, so a later LOAD's cancellation
     * check also sees it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Replaced by each load and each save, so CANCEL and onDestroy act on whichever of the two ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by CANCEL and never reset here, so once true it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status, which the error and not-loaded broadcasts read; getStatus
     * reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sends an age limit of 0, which turns off the staleness check in loadPlaylist. Only a LOAD
     * intent that lacks this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(
                getActionPrefix() + "action.LOAD", null, ctx, Audio626612_PlaylistManager.class);
        i.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancelled or failed. In that last case the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open() so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age means savedTimeMillis is later than now, and it counts as stale.
                    // With a one-day limit of 86,400,000 ms, a file written 25 hours ago has an
                    // age of 90,000,000 ms and is stale.
                    long age = now - loader.savedTimeMillis;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // read runs only after the age check, so a stale file is never parsed.
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation or sets currentPlaylist.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the general one for a missing file to report NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no STATUS key exists. valueOf throws IllegalArgumentException for a
     * string that is not a constant name; saveStatus avoids this by storing name().
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String savedStatus = prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(savedStatus);
        }
        return status;
    }

    /**
     * Yields "com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager." for action names. The
     * extra keys use a different prefix without the Audio626612 segment, so they cannot be built
     * from this.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app1073798" + "." +
                "Audio626612" + "." + "PlaylistManager" + ".";
    }

    /**
     * Replaces the shared playlist directly, with no status change and no broadcast.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        Audio626612_PlaylistManager.currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end at
     * ERROR_SAVING with an error broadcast. Only success returns early, after SAVED and a
     * PLAYLIST_SAVED broadcast. The new loader replaces the field, so a CANCEL arriving during the
     * write marks this loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, so a getStatus call made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name. Filename and playlist id are added only when
     * non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio626612_PlaylistManager() {
        super("Audio626612_PlaylistManager");
    }

    /**
     * These read the persisted status, so they report the last status written whether or not the
     * service is running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, and onHandleIntent runs only after onCreate
        // has set it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so stopping the service does not
        // cancel the write. A load or expansion still under way is cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String prefix = getActionPrefix();
            if ((prefix + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        "com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME");
                // Defaults to one day, 86,400,000 ms, only when the extra is absent.
                // createLoadIntent always sends 0, which disables the age check.
                long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev842139.app1073798.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000 * 60 * 60 * 24);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a load cancelled mid-read reports
                    // CANCELLED_LOADING even when a playlist was read and AudioService already
                    // received it.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so that receivers calling getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    // A null or empty filename skips loading. A null name is then left out of the
                    // error broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((prefix + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // Works on a snapshot of currentPlaylist. Without one it fails with
                // ERROR_EXPANDING and a broadcast carrying neither filename nor id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Absent IDs default to 0. Each of the four must name a string-array resource
                    // for getStringArray to return.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev842139.app1073798.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrResId = intent.getIntExtra(
                            "com.mivorio.dev842139.app1073798.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra(
                            "com.mivorio.dev842139.app1073798.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME");
                    // An empty filename rules out saving. A missing filename is null, so the flag
                    // is still read, and if it is true savePlaylist ends in ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
                            "com.mivorio.dev842139.app1073798.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Catches a CANCEL that arrived before the builder existed. Later cancels show
                    // up through expander.isCancelled() after build().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrResId);
                                String[] types = res.getStringArray(typesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                // Besides the old id and name, the builder takes the old
                                // playlist's options, properties, settings and extras before the
                                // resource tracks are added.
                                builder.options = oldPlaylist.options;
                                builder.properties = oldPlaylist.properties;
                                builder.settings = oldPlaylist.settings;
                                builder.extras = oldPlaylist.extras;
                                playlist = builder
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // A cancel during building wins over a built playlist, so nothing is broadcast
                    // as expanded or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            // Runs only after the EXPANDED broadcast, so the status moves from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((prefix + "action.SAVE").equals(action)) {
                // Set here and again inside savePlaylist. With no current playlist, savePlaylist
                // records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME"));
            } else if ((prefix + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
     * work that onHandleIntent is running on the worker thread. The CANCEL intent still goes to
     * super and is queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            String prefix = getActionPrefix();
            if ((prefix + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service even with intents still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives each service instance. Only successful LOAD and EXPAND runs and
     * setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;
}
