/*
 * Plays one playlist track at a time with a single MediaPlayer, driven by action intents in
 * onStartCommand and by bound screens calling its getters and setters. A PLAY for a playlist it
 * does not hold sends that playlist's load PendingIntent and waits; the managers' static hooks
 * post the result to the main-thread handler, where takePlaylist either starts the awaited track
 * or swaps in an equivalent playlist. play releases any old player, marks Preparing and prepares
 * asynchronously; onPrepared starts playback, completion advances the playlist and errors stop
 * with a message. Every state change goes through setState, which mirrors the state into the
 * playlist, keeps the foreground notification and broadcasts locally.
 */
package com.mivorio.dev842139.app1073798;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is handed with a MediaPlayer. The screens bind it for its state and send
 * its actions with startService; every change is told by local broadcast.
 */
public class AudioService extends Service {

    /**
     * The names of these constants travel as the STATE extra via name(), so renaming one changes
     * what receivers see.
     */
    public enum PlaybackState { Playing, Preparing, Stopped, Paused }

    /**
     * Every action, broadcast and extra key is one of these prefixes plus a fixed suffix, and
     * senders and receivers must build exactly the same strings.
     */
    private static final String ACTION = "com.mivorio.dev842139.app1073798.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev842139.app1073798.broadcast.";
    private static final String E = "com.mivorio.dev842139.app1073798.extra.";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * The same id on every startForeground call updates the one notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the playlist managers' static hooks.
     */
    private static volatile AudioService instance;

    /**
     * The track played once the playlist a PLAY asked to load arrives (see onPlaylistLoaded).
     */
    public int startIndex;
    /**
     * True only between sending a playlist's load intent and its arrival; it is cleared on use,
     * when the send fails, or through setAutoStart(false).
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    /**
     * The static hooks post here, so takePlaylist changes the playlist on the main thread, where
     * onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerListener playerListener = new PlayerListener();
    /**
     * Non-null from play until stop, fail or onDestroy; the start and pause calls in
     * onStartCommand rely on it in the Paused and Playing states.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Android 8 and later need the channel before startForeground can post to CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(E + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(E + "PLAYLIST_LOAD_INTENT");
            // Without a current track the playlist plays from its first
            int index = Math.max(0, intent.getIntExtra(E + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0));
            // Both extras are needed to load; when the named playlist is already held, the request
            // falls through to the branches below.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track belongs to a playlist we do not hold: its manager loads it, and
                // onPlaylistLoaded plays the track.
                startIndex = index;
                pendingPlaylistId = playlistId;
                autoStart = true;
                try {
                    // If the send is cancelled, autoStart goes false, so a later arrival of that
                    // playlist only replaces the held one and plays nothing.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoStart = false;
                }
            } else if (state != PlaybackState.Stopped && playlist != null
                    && AudioItem.areEqual(playlist.getItem(index), currentItem)) {
                // The track already loaded resumes when paused and keeps playing otherwise
                if (state == PlaybackState.Paused) {
                    // A PLAY of the track already Preparing or Playing does nothing, so it is not
                    // restarted.
                    player.start();
                    setState(PlaybackState.Playing);
                }
            } else {
                if (playlist != null) {
                    // With no playlist held, play returns without touching the player or the
                    // state.
                    playlist.pick(index);
                }
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A PAUSE while Preparing is ignored, and onPrepared still starts playback.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // advance returns -1 when there is no next track, and playOrStop then stops the
                // service.
                playOrStop(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playOrStop(playlist.previous());
            }
        }
        // A killed service is not restarted, so onStartCommand never sees a redelivered null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (playlist != null) {
            // Set directly rather than through setState, so no broadcast or notification change
            // happens while destroying.
            playlist.playbackState = PlaybackState.Stopped;
        }
        instance = null;
        super.onDestroy();
    }

    /**
     * Called by the playlist managers on their worker thread with a playlist read from its file.
     * A pending PLAY for that playlist plays now; otherwise an equivalent playlist held is replaced
     * by it, keeping the play position.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        post(loaded, true);
    }

    /**
     * Called by the playlist managers with the playlist as it was before expanding.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        post(playlist, false);
    }

    private static void post(final Playlist fresh, final boolean loaded) {
        // The instance is read once; the posted runnable checks it is still current, so work
        // queued for a destroyed service is dropped.
        final AudioService service = instance;
        if (service != null && fresh != null) {
            service.handler.post(new Runnable() {

                @Override
                public void run() {
                    if (instance == service) {
                        service.takePlaylist(fresh, loaded);
                    }
                }
            });
        }
    }

    private void takePlaylist(Playlist fresh, boolean loaded) {
        // Only a loaded playlist can satisfy the pending PLAY; an expanded one can only replace
        // the held playlist below.
        if (loaded && autoStart && fresh.id != null && fresh.id.equals(pendingPlaylistId)) {
            autoStart = false;
            playlist = fresh;
            playlist.pick(startIndex);
            play(startIndex);
        } else if (playlist != null && playlist != fresh && playlist.isSameAs(fresh)) {
            // Example: the playing item is at 2 in the old list and 5 in the fresh one, so the
            // fresh one's current index becomes 5; if it is missing (-1), the fresh index is kept.
            int index = currentItem != null ? fresh.indexOf(currentItem) : -1;
            if (fresh.isValidIndex(index)) {
                fresh.setCurrentIndex(index);
            }
            // Modes and state carry over so the swap is unseen by the screens; no broadcast is
            // sent for it.
            fresh.repeatMode = playlist.repeatMode;
            fresh.shuffleMode = playlist.shuffleMode;
            fresh.playbackState = state;
            playlist = fresh;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Neither the player nor currentItem changes, and the state reaches the new playlist only
        // at the next setState.
        this.playlist = playlist;
    }

    /**
     * False cancels the start that a PLAY of a playlist still loading is waiting for.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getCurrentTitle() {
        // Empty rather than null, since the notification, the now-playing broadcast and the error
        // message all use it.
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * The track loaded in the player, or null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.playerType.isStream();
    }

    /**
     * Milliseconds, -1 until the track is prepared.
     */
    public int getDuration() {
        // While Preparing or Stopped the player is not asked and -1 comes back.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(E + "SEEK_POSITION", position));
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode below
        // is dropped.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private boolean isPrepared() {
        // Preparing is excluded because the player is not yet prepared to report a duration or
        // seek.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    private void playOrStop(int index) {
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    /**
     * Opens the track from the assets under the playlist folder, from the download cache, or
     * from its URL, and prepares it; playback starts in onPrepared.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player goes first so its callbacks cannot fire for the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // currentItem is set before setState and sendNowPlayingText, so the notification and the
        // text already show the new title.
        currentItem = item;
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        player = new MediaPlayer();
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        try {
            // The map may be null, and then the track plays from its URL.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                afd.close();
            } else if (cacheMap != null && cacheMap.isCached(item.uri)) {
                player.setDataSource(cacheMap.getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        // stopSelf ends the started state; a bound service is destroyed only once no screen is
        // bound.
        stopSelf();
    }

    /**
     * Stops first, so the error message is the last text the screens show.
     */
    private void fail() {
        // The title is read before stop clears currentItem, which would otherwise leave it empty
        // in the message.
        String message = getString(R.string.failed_to_open_url, getCurrentTitle());
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(E + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Broadcasts the state and mirrors it in the playlist; the notification shows while
     * preparing or playing and goes on stop.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Stopped removes the notification, Paused leaves the one already shown, and Preparing or
        // Playing show it with the current title.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState != PlaybackState.Paused) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentText(getCurrentTitle())
                    .setOngoing(true)
                    .build());
        }
        // PLAYER_TYPE is always 0 here.
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(E + "STATE", newState.name())
                .putExtra(E + "PLAYER_TYPE", 0));
    }

    private void sendNowPlayingText() {
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(E + "NOW_PLAYING_TEXT", getCurrentTitle()));
    }

    private void send(Intent intent) {
        // Receivers' IntentFilters must list the default category to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Runs on the main thread, because the player was created there.
            mp.start();
            setState(PlaybackState.Playing);
        }

        /**
         * The playlist picks the next track by its repeat and shuffle modes; -1 ends playback.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Without a playlist the track's end stops the service.
            playOrStop(playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // True marks the error handled, so MediaPlayer does not also call onCompletion and
            // advance.
            return true;
        }
    }
}
