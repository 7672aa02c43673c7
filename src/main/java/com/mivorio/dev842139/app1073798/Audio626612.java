/*
 * Drives one playlist screen: a track list with play, pause, previous, next, shuffle, repeat and a
 * seek bar, backed by two bound services, AudioService for playback and AudioCacheService for
 * downloaded files. onCreate either builds the playlist from resource arrays or asks
 * Audio626612_PlaylistManager to load or expand it, and that manager answers by local broadcast.
 * onStart binds both services and registers four receivers, and onStop undoes each of these steps.
 * Playback broadcasts redraw the controls, TrackInfoTask reconciles cache states off the main
 * thread, and context-menu actions set ringtones, share, download, delete or show track info.
 */
package com.mivorio.dev842139.app1073798;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance receives every event of the screen: control-bar clicks through
 * View.OnClickListener, and row clicks and row context menus through the two adapter callbacks, so
 * all of them share the fields below.
 */
public class Audio626612 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackContextMenuListener {
    /**
     * Registered in onStart for the cache LOADED broadcast and unregistered in onStop. It covers
     * the case where the cache map was still loading when audioCacheConnection connected, so
     * reconciliation could not start there.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache file has loaded: its entries are reconciled.
            startTrackInfoTask();
        }
    }

    /**
     * Starts a fresh TrackInfoTask on each call; the field keeps only the latest task so onStop
     * can cancel it. The task reads activity fields from its background thread, so activity must
     * be set before execute is called.
     */
    private void startTrackInfoTask() {
        trackInfoTask = new TrackInfoTask();
        trackInfoTask.activity = this;
        trackInfoTask.execute();
    }

    /**
     * Handles playback broadcasts from AudioService. Every update is ignored unless the service is
     * playing this screen's playlist, so playback from another playlist never changes these
     * controls. A TRACK_CHANGED broadcast matches no branch here and has no effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev842139.app1073798.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev842139.app1073798.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws IllegalArgumentException for a state name outside
                    // AudioService.PlaybackState and NullPointerException when the STATE extra is
                    // missing, so the sender must always supply a valid name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is starting: the title comes from the service, the pause
                        // button shows, any paused blink stops and the bar and clock return to the
                        // start.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // The seek bar field may have been cleared by onStop, so it is looked up
                        // again before the reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked only when it is not already the no-track label,
                            // so an existing no-track label survives a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updateSeekBar reloads duration and position from the service and starts
                        // the one-second seekBarUpdater loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused leaves the play button visible and starts the blink of the
                        // current-time label; the blink keeps running until a later Preparing,
                        // Stopped or Playing state calls stopBlinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are rebound after every state change so each row is redrawn against the
                    // new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev842139.app1073798.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev842139.app1073798.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev842139.app1073798.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no-track label. A non-empty text is
                    // blanked when the service is stopped and the label is not already no-track,
                    // matching what the Stopped branch leaves on screen.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev842139.app1073798.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.ERROR_MESSAGE");
                    // A missing error message leaves the current title unchanged.
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist track's cache entry with the files on disk and with the live player
     * state on a background thread, and returns whether any entry changed so onPostExecute can
     * redraw the list. It reads and writes activity fields without locks while the main thread may
     * use them.
     */
    final class TrackInfoTask extends AsyncTask {
        Audio626612 activity;

        @Override
        protected final Object doInBackground(Object[] paramVarArgs) {
            // Set to true by each branch that writes to the cache; onPostExecute redraws the rows
            // only when it ends up true.
            boolean changes = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Connectivity and the download setting are read once per run, so a change during
                // the loop is seen only by the next run.
                boolean isOnline = ConnectivityUtil.isOnline();
                boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
                int listLen;
                AudioCacheService cache = activity.audioCacheService;
                String uri;
                CacheItem cacheItem;
                int i;

                // With the player bound, the loop also compares each track with the playing item
                // and copies the player state into its entry.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, tracks are compared against
                    // AudioItem.empty() instead of that playlist's current item.
                    AudioItem playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    listLen = activity.playlist.size();

                    // isCancelled is checked before each track, so cancel(true) from onStop stops
                    // the loop between items.
                    for (i = 0; i < listLen && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            uri = track.uri;
                            boolean isPlayingCurrentItem = track.matches(playingItem);

                            if (cache.hasItem(uri)) {
                                cacheItem = cache.getCacheItem(uri);
                                // A pinned entry is only ever marked not downloaded here, when
                                // offline or when its file is gone; with the file in place and a
                                // connection it is left unchanged.
                                if (cacheItem.pinned) {
                                    if (!(isOnline && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        cache.setItemDownloaded(uri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (isOnline && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        cache.setItemDownloaded(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changes = true;
                                }

                                // Read from the item fetched above, before the setItemDownloaded/setItemStatus
                                // calls. The QUEUED and PLAYING checks below use that earlier
                                // state.
                                CacheItem.CacheItemStatus cacheState = cacheItem.status;

                                // A QUEUED entry starts its download only when downloads are
                                // allowed and the track is a downloadable non-stream. The change
                                // flag is not set because the entry itself is not written here.
                                if (downloadAllowed && cacheState == CacheItem.CacheItemStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.playerType.isStream()) {
                                        cache.downloadFile(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheItemStatus.PLAYING || cacheState == CacheItem.CacheItemStatus.STREAMING) && (!isPlayingThisPlaylist || !isPlayingCurrentItem)) {
                                    cache.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changes = true;
                                }
                            }
                            // The playing track's entry is refreshed from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, untouched in other
                            // states. This runs even when the uri had no cache entry before.
                            if (isPlayingThisPlaylist && isPlayingCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changes = true;
                                } else if (activity.audioService.isPaused()) {
                                    cache.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the player bound only the file checks run; the QUEUED, stale-playing
                    // and live-state steps all need the service.
                    listLen = activity.playlist.size();

                    for (i = 0; i < listLen && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            uri = track.uri;
                            if (cache.hasItem(uri)) {
                                cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (isOnline && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        // Same pinned rule as above: continue skips the change
                                        // flag when the file is in place and the device is online.
                                        continue;
                                    }
                                    cache.setItemDownloaded(uri, false);
                                } else {
                                    // Entries other than DOWNLOADED are not touched in this
                                    // branch.
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isOnline && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        cache.setItemDownloaded(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                // Reached only after a write, since each no-change case above ends
                                // with continue.
                                changes = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            return Boolean.valueOf(changes);
        }

        /**
         * Nothing is undone on cancel; cache writes made before cancellation stay in place.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; it does nothing when the task was cancelled or no entry
         * changed, and recyclerView is checked for null before the adapter is read.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changes = (Boolean) obj;
            if (!isCancelled() && changes && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one item: the title, then album, artist and year that are present
     * joined by ", " in parentheses, then the uri after a space when the item asks to show it.
     * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". With
     * no title the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                if (gotAlbum || gotArtist || gotYear) {
                    String str = title + " (";
                    if (gotAlbum) {
                        str = str + album;
                        if (gotArtist) {
                            str = str + ", " + artist;
                        }
                        if (gotYear) {
                            str = str + ", " + year;
                        }
                    } else if (gotArtist) {
                        str = str + artist;
                        if (gotYear) {
                            str = str + ", " + year;
                        }
                    } else if (gotYear) {
                        str = str + year;
                    }
                    title = str + ")";
                }
                // The uri is appended after one space; the title is non-empty on this path because
                // a non-empty title was required above.
                if (audioItem.shouldShowUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    text = title + audioItem.uri;
                } else {
                    text = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        // An empty text or a null item gives "", so callers fall back to their own text.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Compares with the "mounted" state string that Environment.getExternalStorageState reports
     * when storage is readable and writable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Sets the track at position as ringtone (1), notification sound (2) or alarm sound (3) once
     * storage write permission is held. The type also serves as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type. Without the permission it
     * asks, either through an explanation dialog or directly, and returns before setting anything.
     */
    private void requestRingtonePermissionAndSet(int type, int position) {
        pendingRingtoneType = type;
        pendingPosition = position;
        // pendingRingtoneType and pendingPosition hold the
        // request until the permission answer arrives, and -1 means nothing is pending.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears when the system reports that a rationale should be
            // shown; its OK button then asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Every path except the
                        // permission request clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio626612.this.pendingRingtoneType = -1;
                                Audio626612.this.pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending fields are kept on this path so
                                // onRequestPermissionsResult can read pendingPosition once the
                                // user answers.
                                ActivityCompat.requestPermissions(Audio626612.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio626612.this.pendingRingtoneType);
                                return;
                            default:
                                Audio626612.this.pendingRingtoneType = -1;
                                Audio626612.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio626612.this.pendingRingtoneType = -1;
                        Audio626612.this.pendingPosition = -1;
                    }
                });
                return;
            }
            // Direct request with the type as request code; pendingPosition stays set until the
            // result arrives.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // With permission held, types other than 1 to 3 do nothing, and the pending request is
        // cleared in both cases.
        switch (type) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then offers the system write-settings screen. Its result returns to
     * onActivityResult under request code 50, which continues with the stored type and position,
     * or drops them when the grant is still missing.
     */
    private void requestSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio626612.this.pendingRingtoneType = -1;
                        Audio626612.this.pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent myIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri opens the write-settings page for this app's own
                        // package.
                        myIntent.setData(Uri.parse("package:com.mivorio.dev842139.app1073798"));
                        Audio626612.this.startActivityForResult(myIntent, 50);
                        return;
                    default:
                        Audio626612.this.pendingRingtoneType = -1;
                        Audio626612.this.pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio626612.this.pendingRingtoneType = -1;
                Audio626612.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Setting a ringtone is refused only on devices that
     * report no phone radio. A missing manager counts as allowed.
     */
    private boolean canSetRingtoneOverCell() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other value throws, so
     * callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument; the
     * cancel listener covers a dismissal without either button, such as the back key.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, then the phone-radio rule for ringtones. The first failing check shows a long toast
     * The actual work is done by SetRingtoneService.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem ringtoneItem = null;
                // An index that isValidIndex rejects leaves ringtoneItem null and ends in the
                // could-not-get-item toast.
                if (this.playlist.isValidIndex(index)) {
                    ringtoneItem = this.playlist.getItem(index);
                }
                if (ringtoneItem != null) {
                    if (ringtoneItem.playerType.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (canSetRingtoneOverCell() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The item travels as an intent extra, so AudioItem must be Parcelable or
                        // Serializable; the playlist folder goes along with it, the same folder
                        // that the asset-path code puts in front of file names.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app1073798.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        intent.putExtra("com.mivorio.dev842139.app1073798.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app1073798.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app1073798.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app1073798.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives results from Audio626612_PlaylistManager, which hands the playlist over through its
     * static getCurrentPlaylist rather than in the intent. LOADED and EXPANDED install that
     * playlist and resync the service, NOT_LOADED falls back to expanding from resources, and an
     * ERROR with status ERROR_EXPANDING hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needsAutoplay;
                // needsAutoplay is true when the service is bound and holds either no playlist or
                // one that isSameAs the current list. It is worked out before playlist is
                // replaced, so the comparison uses the old list.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    needsAutoplay = false;
                } else {
                    needsAutoplay = true;
                }
                // Modes are read before the playlist is replaced because getShuffleMode and
                // getRepeatMode can fall back to the playlist's own fields; the user's saved
                // choice is then applied to the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio626612_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track selected in the new
                    // list before handing it to the service.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves right away, so the stored file matches the list as modified here.
                    savePlaylist();
                    if (needsAutoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service has this playlist paused, the time label blinks just as after
                    // a Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                return;
            } else if ("com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the track list is rebuilt from the resource
                // arrays through the manager.
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same needsAutoplay rule as for PLAYLIST_LOADED, again computed before the
                // playlist is replaced.
                boolean needsAutoplay;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    needsAutoplay = false;
                } else {
                    needsAutoplay = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio626612_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike the LOADED branch, nothing is saved here because expandPlaylist
                    // already asks the manager to save after expanding, and the seek bar is not
                    // redrawn.
                    if (needsAutoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist stops whether or not a playlist came back.
                hideRefreshAction();
                return;
            } else if ("com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name outside PlaylistStatus; statuses other than
                    // ERROR_EXPANDING are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, with maxAgeMillis bounding how old
     * the saved file may be. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager.action.LOAD", null, this, Audio626612_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME", "Audio626612_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Started when playback pauses and stopped by stopBlinking and onDestroy; each run flips the
     * current-time label between shown and hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the label's space
                // so the layout does not shift.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                // blinkVisible starts false, so the first run hides the label and the next one
                // shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track-info dialog state, written in onSaveInstanceState and read back in onCreate so the
     * dialog content survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Item whose track info is being fetched; set before showDialog(3) and cleared once the result
     * is shown or the fetch is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata loader; the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask metadataTask;
    private int toolbarColor;
    /**
     * Uri of the last stream whose metadata came back null; asking for that stream again skips the
     * fetch. It is written in the metadata callback and is volatile so a write from another thread
     * is seen here.
     */
    private volatile String lastBadHtml;
    /**
     * Exists only while the options menu keeps the refresh item. showRefreshAction records
     * progressStartPending when the item is missing, and onCreateOptionsMenu replays that request
     * once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The last text passed to setTrackTitle, kept so checks against the no-track label need not
     * read the view; saved across recreation.
     */
    private String statusText;
    /**
     * Shared by both permission flows, onActivityResult and onRequestPermissionsResult.
     */
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;
    /**
     * Track index asked for by the launching intent. It is played by whichever comes first of the
     * player connecting or refreshList running with the player bound, and then reset to -1.
     */
    private int pendingAutoPlayIndex = -1;
    /**
     * The list shown on screen. When the service already holds the same list, the service's
     * instance replaces it, so both then share one object and its current index and state.
     */
    private Playlist playlist;
    private AudioCacheManager cacheManager;

    /**
     * Set in onCreate before any service is bound; the connection callbacks and receivers read its
     * adapter.
     */
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private View trackInfoView;
    private static boolean enabled = true;

    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * serviceBound is set by the connection callback, while serviceBindRequested marks a
     * bindService call made but not yet answered; together they stop onStart and playTrackAt from
     * binding twice and tell onStop to unbind in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * True when the track arrays call for expansion by the manager; such playlists are saved in
     * onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    private TrackInfoTask trackInfoTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    protected LinearLayoutManager layoutManager;
    /**
     * Each flag gates one context or options menu entry; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    int appTheme = -1;
    /**
     * One toast is reused for the mode messages, its text replaced on each show.
     */
    private Toast toast = null;
    private boolean blinkVisible = false;
    /**
     * Colors set by applyThemeColors: the accent for active controls and labels, the dim color for
     * inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    /**
     * Created on the main thread with the default constructor, so its posts run on the main
     * looper; metadata results reach the UI through it.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;

    /**
     * Refreshes the bar and clock from the service once a second and posts itself again only while
     * playing, so pausing or stopping ends the loop. A position of -1 from the service shows as
     * 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Null until audioCacheConnection connects; TrackInfoTask reads it from its background thread.
     */
    private AudioCacheService audioCacheService;

    /**
     * Takes the AudioService from its binder, then aligns the playlists: a service with an empty
     * or no playlist receives this list, and a service already on the same list lends its instance
     * to this screen and the adapter. A service holding a different list is left as it is. Any
     * pending autoplay runs last.
     */
    class ServiceConnectionImpl implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            audioService = (AudioService) ((ServiceBinder) localBinder).reference.get();
            Audio626612.this.serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Both branches reset startIndex to 0 and turn autoStart off, the same steps
                // playTrackAt takes before it starts a track.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // pendingAutoPlayIndex takes priority over autoPlayFirst, and both are cleared
                // after one use so a later reconnect does not start the track again.
                if (pendingAutoPlayIndex >= 0) {
                    playTrackAt(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are redrawn even without a playlist, since the modes can come from the
            // preferences or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            Audio626612.this.serviceBound = false;
        }
    }

    /**
     * Called with a loader result, possibly off the main thread; it clears the fetch state at once
     * and posts the dialog work to the main thread. The progress dialog (id 3) is removed and the
     * info dialog (id 2) is shown with fields taken from the item and, for a non-empty result, the
     * stream statistics.
     */
    private void showTrackInfo(final AudioItem item, final AudioLoadResult loadResult) {
        metadataTask = null;
        pendingInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio626612.this.removeDialog(3);
                    String streamInfo;
                    String separator = System.getProperty("line.separator");
                    // A null result or AudioLoadResult.empty() shows only the title and
                    // description; the stream text stays empty, so onPrepareDialog hides that
                    // section.
                    if (loadResult != null && loadResult != AudioLoadResult.empty()) {
                        // A non-empty result description goes under the title after a blank line.
                        // Example: title "Live" and description "Jazz" give "Live", two line
                        // separators, then "Jazz".
                        trackInfoTitle = loadResult.getDescription().length() > 0 ? item.title + separator + separator + loadResult.getDescription() : item.title;
                        // onlineStatus 0 reads as offline and any other value as online; each
                        // statistic takes one line, in the order status, current and unique
                        // listeners, peak, maximum, bitrate.
                        streamInfo = new StringBuilder().append(Audio626612.this.getString(loadResult.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator).append(Audio626612.this.getString(R.string.metadata_current_listeners, Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners))).append(separator).append(Audio626612.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners))).append(separator).append(Audio626612.this.getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners))).append(separator).append(Audio626612.this.getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate))).toString();
                    } else {
                        trackInfoTitle = item.title;
                        streamInfo = "";
                    }
                    trackInfoShoutcast = streamInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll resets to the top for a new dialog; a saved offset applies only
                    // after recreation.
                    Audio626612.this.trackInfoScrollY = 0;
                    Audio626612.this.showingTrackInfo = true;
                    Audio626612.this.showDialog(2);
                    Audio626612.this.isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Each of these view setters looks its view up lazily, because onStop and playTrackAt clear
     * the cached references.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is not found, so checks against the no-track label
     * still see the latest value.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Recolors the control bar. A color of -1 means none was supplied: the accent is then derived
     * from the toolbar theme style, and it stays unchanged when the theme attribute does not
     * resolve. The dim color is the toolbar style's tint of the accent, or the accent itself when
     * there is no theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeStyle(this, themeId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        color = this.accentColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            color = ThemeUtils.tint(ThemeUtils.getThemeStyle(this, themeId), this.accentColor);
        }
        this.dimColor = color;
        // Views are looked up here rather than read from the cached fields, so the colors land
        // even after those references were cleared.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the dim color here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when their mode is active.
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    /**
     * Swaps the refresh item for a progress view; when the menu does not exist yet, the request is
     * recorded in progressStartPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        this.progressStartPending = pending;
    }

    /**
     * Removes the progress view and drops any recorded request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressStartPending = false;
    }

    /**
     * The pause button shows only while playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: isPlaying true while another screen's playlist plays still shows the play
        // button and hides pause.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's playback state name and current index; commit writes synchronously before
     * returning.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The single test for whether broadcasts and controls apply to this screen; false while the
     * player is unbound or the playlist is not built yet.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The playlist goes into the manager's static holder before the SAVE intent starts, so the
     * manager saves this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager.action.SAVE", null, this, Audio626612_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME", "Audio626612_playlist.json");
        Audio626612_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Puts a playlist built without tracks, carrying key, source, modes and id, into the manager's
     * holder, then asks the manager to fill it from the four resource arrays and save it. The
     * answer comes back as PLAYLIST_EXPANDED or as ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626612_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio626612/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio626612_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626612_track_files);
        expandIntent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626612_track_titles);
        expandIntent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626612_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626612_track_types);
        expandIntent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME", "Audio626612_playlist.json");
        expandIntent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING
        // arrives.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards hands it the current playlist, restores the
     * scroll position, then plays any pending track. Autoplay goes ahead only when the service is
     * stopped, or paused on another playlist, so a track already playing or paused here is not
     * replaced.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio626612));
        } else {
            AudioListAdapter adapterToNotify = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapterToNotify != null) {
                adapterToNotify.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.pendingAutoPlayIndex >= 0) {
                boolean isPlayingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(this.pendingAutoPlayIndex);
                }
                // Cleared even when playback did not start, so the request is used up once.
                this.pendingAutoPlayIndex = -1;
            } else {
                // With no index pending and autoPlayFirst false, nothing is played.
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean isPlayingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Back from the write-settings screen: with the grant, the stored request continues into the
     * storage permission step; without it, the request is dropped. A stored -1 in either field
     * skips the retry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingPosition != -1) {
                    requestRingtonePermissionAndSet(this.pendingRingtoneType, this.pendingPosition);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the playlist's current index, hands the list to the service and sends a play intent
     * carrying the index. The adapter item is fetched only to check that the index exists there.
     * When the player is not bound yet, the same intent is used to bind and updateSeekBar waits
     * for the connection callback.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = adapter.getItem(index);
        }
        if (trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app1073798.extra.TRACK_INDEX", index);
            startService(intent);
            // Drops the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * SHUFFLE tints the button with the accent and keeps its drawable; SEQUENTIAL and any other
     * mode reset the icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, then saves it and shows an
     * optional toast. Turning shuffle on reshuffles this list, and reshuffles the service's list
     * only when sharesOrderWith reports that it does not share this list's order, or when there is
     * no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist serviceList = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!serviceList.sharesOrderWith(this.playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE in the settings file, which getShuffleMode reads
                // first.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK uses the single-repeat icon; ONE_TRACK and ALL_TRACKS are accented, while OFF and
     * any other mode are dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through its own setRepeatMode rather
     * than through its playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626612_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True for a non-null uri other than the last one whose stream metadata came back null.
     * Example: after a null result for uri U, asking for U again returns false and the dialog
     * opens with an empty result and no fetch.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoreTrackInfo;

        super.onCreate(savedInstanceState);
        // Set before onStart registers any receiver with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio626612_activity_title);

        // Inflates the control bar into its stub before the control lookups below.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id declared in its own layout.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired to this activity's onClick, which tells them apart by view id.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // relayouts of itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks the field as unset. It holds the app theme (AppUtils.getDefaultTheme) and is later
        // passed to AppUtils.getThemeName.
        if (this.appTheme == -1) {
            this.appTheme = AppUtils.getDefaultTheme(this);
        }
        if (savedInstanceState != null) {
            // restoreTrackInfo becomes true when the dialog was open or a fetch was in progress,
            // which forces a fresh playlist load further down.
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoreTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.pendingInfoItem != null) {
                restoreTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means the launching intent asked for no specific track. It is read on the first
            // creation only, so a recreated screen does not play it again.
            this.pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // While the manager is already loading or expanding, no new request is made and its
        // broadcast fills the list. On first creation the expandable flag is still worked out, and
        // a running expand shows the spinner.
        if (Audio626612_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626612_track_types, R.array.Audio626612_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio626612_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Expandable playlists come from the manager's saved file; other playlists are built
            // here from the four resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626612_track_types, R.array.Audio626612_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;

                // A maximum age of 0 forces a fresh load when track info is open or being
                // restored. Otherwise a saved playlist up to one day old is reused.
                if (this.showingTrackInfo || restoreTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio626612/playlist_0";
                builder = builder.withTracks(this, R.array.Audio626612_track_files, R.array.Audio626612_track_titles, R.array.Audio626612_track_descriptions, R.array.Audio626612_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Attached again in onDelayedAdLoad.
        AdManager.attachBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme; onToolbarSwatchReady
        // recolors later with a supplied color.
        applyThemeColors(-1);
    }

    /**
     * Removes share and refresh when they are not wanted and keeps the refresh item so
     * showRefreshAction can swap in its progress view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (this.progressStartPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry only shows a toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, because expansion replaces the list and refreshList
            // restores the saved position.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries count as unhandled when there is no playlist, so the base class
            // receives them.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // The share text prefers the service's current title and adds the uri when the item
            // asks for it; without a current track in the service it falls back to this playlist's
            // current item. An empty result becomes the listening-to line with the theme name.
            case R.id.share: {
                String textToSend = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getCurrentTitle();
                    // The no-track label is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        textToSend = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShowUri()) {
                        if (textToSend.length() > 0) {
                            textToSend = textToSend + " ";
                        }
                        textToSend = textToSend + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    textToSend = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = textToSend.length() == 0 ? getString(R.string.listening_to, AppUtils.getThemeName(this, this.appTheme)) : textToSend;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Shuffle entries are applied and then still passed on to the base class, because
            // handled stays false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens; any shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        SubMenu shuffleMenu = null;
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            shuffleMenu = shuffleModeMenuItem.getSubMenu();
        }
        if (shuffleMenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int itemId = R.id.shuffle_mode_off;
            if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                itemId = R.id.shuffle_mode_on;
            }
            MenuItem checkedShuffleItem = shuffleMenu.findItem(itemId);
            if (checkedShuffleItem != null) {
                checkedShuffleItem.setChecked(true);
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatMenu = repeatModeMenuItem != null ? repeatModeMenuItem.getSubMenu() : null;
        if (repeatMenu != null) {
            repeatMode = getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            MenuItem checkedRepeatItem = repeatMenu.findItem(itemId);
            if (checkedRepeatItem != null) {
                checkedRepeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The saved preference comes first. The playlist, the service and SEQUENTIAL serve as
     * fallbacks only when the preferences object is null, since loadShuffleMode otherwise returns
     * a mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A named preferences file, separate from the activity-private file used by getPreferences(MODE_PRIVATE)
     * for the scroll position.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app1073798.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL; a stored name outside the enum makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * A missing key yields OFF; a stored name outside the enum makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; ServiceConnectionImpl finishes the
            // setup once it connects.
            Intent bindingIntent = new Intent("com.mivorio.dev842139.app1073798.audio.action.START", null, this, AudioService.class);
            bindingIntent.putExtra("com.mivorio.dev842139.app1073798.extra.PLAYER_TYPE", 0);
            bindService(bindingIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Paired with the unbindService in onStop; audioCacheConnection runs the cache setup each
        // time it connects.
        bindService(new Intent(this, AudioCacheService.class), this.audioCacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so one start-stop cycle registers each receiver once.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev842139.app1073798.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev842139.app1073798.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev842139.app1073798.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev842139.app1073798.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev842139.app1073798.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073798.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app1073798.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073798.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app1073798.Audio626612.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Draws the controls for the current state; before the player connects this is the idle
        // no-track state.
        updateSeekBar();
    }

    /**
     * Redraws the whole control bar from the service. When this playlist is not the one in the
     * service, everything resets to the idle state and the rows are redrawn. Otherwise the bar's
     * maximum is the track duration, position and times come from the service with -1 shown as
     * 0:00, and a new listener lets user drags seek.
     */
    private void updateSeekBar() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasCurrentTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service title replaces the label only when the label is unset or still shows
                // no track, so an error or other broadcast text stays on screen.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getCurrentTitle());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the one-second refresh loop only while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio626612.this.audioService != null) {
                        if (Audio626612.this.isPlayingThisPlaylist()) {
                            Audio626612.this.audioService.seekTo(progress);
                        }
                        Audio626612.this.setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding it, cancels
     * reconciliation, unbinds both services and unregisters all four receivers. Cached view
     * references are dropped so later calls look the views up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio626612_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        // A bind still waiting for its callback is released too.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        unbindService(this.audioCacheConnection);
        this.audioCacheBound = false;
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        this.trackTitleView = null;

        this.seekBar = null;
        // Also drops any recorded spinner request, so a later menu creation does not replay it.
        hideRefreshAction();
    }

    /**
     * Cancels a running metadata fetch and stops the blink timer; the service reference is dropped
     * here rather than in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog state, spinner flags, expandable flag and title under the keys onCreate
     * reads. The scroll offset is taken from the dialog's scroll view only while the dialog is
     * showing; otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * The list position is saved on every pause, so it is current before onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * On return to a stopped screen with an expandable playlist, an EXPANDED status expands again
     * from resources, SAVED reloads a file up to one day old, and any other status does nothing
     * here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio626612_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by requestRingtonePermissionAndSet. A
     * grant sets the stored position; a denial or an empty result does nothing. Other codes go to
     * the base class, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingPosition = -1;
    }

    /**
     * The banner is attached again when ads load late.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * A color of -1 leaves the control bar background as it is; the text color is always passed
     * on, and -1 there makes applyThemeColors derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Id 2 fills the info dialog: artist, album, year, stream and description each show heading,
     * rule and text when their field is non-empty and hide all three otherwise. Id 3 starts the
     * metadata fetch for pendingInfoItem as the progress dialog appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the no-title text instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View artistHeadingSection = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineSection = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeadingSection != null) {
                        artistHeadingSection.setVisibility(View.GONE);
                    }
                    if (artistLineSection != null) {
                        artistLineSection.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingSection != null) {
                        artistHeadingSection.setVisibility(View.VISIBLE);
                    }
                    if (artistLineSection != null) {
                        artistLineSection.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingSection = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineSection = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeadingSection != null) {
                        albumHeadingSection.setVisibility(View.GONE);
                    }
                    if (albumLineSection != null) {
                        albumLineSection.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingSection != null) {
                        albumHeadingSection.setVisibility(View.VISIBLE);
                    }
                    if (albumLineSection != null) {
                        albumLineSection.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingSection = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineSection = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeadingSection != null) {
                        yearHeadingSection.setVisibility(View.GONE);
                    }
                    if (yearLineSection != null) {
                        yearLineSection.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingSection != null) {
                        yearHeadingSection.setVisibility(View.VISIBLE);
                    }
                    if (yearLineSection != null) {
                        yearLineSection.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingSection = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineSection = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingSection != null) {
                        shoutcastHeadingSection.setVisibility(View.GONE);
                    }
                    if (shoutcastLineSection != null) {
                        shoutcastLineSection.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingSection != null) {
                        shoutcastHeadingSection.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineSection != null) {
                        shoutcastLineSection.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingSection = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineSection = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingSection != null) {
                        descriptionHeadingSection.setVisibility(View.GONE);
                    }
                    if (descriptionLineSection != null) {
                        descriptionLineSection.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingSection != null) {
                        descriptionHeadingSection.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineSection != null) {
                        descriptionLineSection.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so it runs after the
                        // new text has been laid out.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio626612.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
            }
        } else if (id == 3) {
            // Id 3: pendingInfoItem was set by the context menu before showDialog(3).
            final AudioItem trackItem = this.pendingInfoItem;
            if (trackItem != null) {
                // Streams: a uri that failed before opens the dialog right away with an empty
                // result; any other uri is fetched by LiveStreamMetadataTask, and a null result
                // records it as failed.
                if (trackItem.playerType.isStream()) {
                    if (isNewTrackInfoHtml(trackItem.uri)) {
                        this.pendingInfoItem = trackItem;
                        MetadataListener callback = new MetadataListener() {
                            @Override
                            public void onMetadataResult(AudioLoadResult result) {
                                if (result == null) {
                                    Audio626612.this.lastBadHtml = trackItem.uri;
                                }
                                Audio626612.this.showTrackInfo(trackItem, result);
                            }
                        };
                        LiveStreamMetadataTask loader = new LiveStreamMetadataTask(callback);
                        this.metadataTask = loader;
                        loader.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, AudioLoadResult.empty());
                    return;
                }
                this.pendingInfoItem = trackItem;
                MetadataListener callback = new MetadataListener() {
                    @Override
                    public void onMetadataResult(AudioLoadResult result) {
                        Audio626612.this.showTrackInfo(trackItem, result);
                    }
                };
                // Assets are opened through AssetManager.openFd and read by AssetMetadataLoader;
                // all other tracks go to RemoteMetadataLoader by uri.
                if (trackItem.isAsset()) {
                    AssetMetadataLoader assetLoader = new AssetMetadataLoader(callback);
                    this.metadataTask = assetLoader;
                    try {
                        String fileName = trackItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets are opened relative to the playlist folder. For example, folder
                        // "music" and file "a.mp3" open "music/a.mp3", and an empty folder (or a
                        // playlist still loading) uses the file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfo(trackItem, AudioLoadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataLoader remoteLoader = new RemoteMetadataLoader(callback);
                this.metadataTask = remoteLoader;
                remoteLoader.execute(new String[]{trackItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is simply removed.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Id 2 inflates the info layout and keeps its root in trackInfoView for onPrepareDialog and
     * state saving; OK or cancel clears showingTrackInfo. Id 3 is an indeterminate progress dialog
     * whose cancel stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retval = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio626612.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio626612.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                retval = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                retval = super.onCreateDialog(id);
                break;
        }
        return retval;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts at its current index, or at 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app1073798.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app1073798.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Leaves the label visible, since the timer may stop while the label is hidden; nothing
     * happens when the label was never looked up.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action and the item id carries the row index, which
     * onContextItemSelected reads back. Track info needs a non-null item, and the ringtone entry
     * also needs canSetRingtoneOverCell.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && canSetRingtoneOverCell()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 carries no row index, so such items go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackEvent = false;
        AudioItem atItem;
        // The group id selects the action and the item id carries the track index, as set up in
        // onCreateTrackContextMenu and the adapter.
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need the write-settings grant, then storage permission, before
            // setAsRingtone runs.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            // Share builds the same text as buildNowPlayingText for the chosen row, falling back
            // to the listening-to line with the theme name.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        atItem = this.playlist.getItem(itemId);
                        if (atItem != null) {
                            String text = buildNowPlayingText(atItem);
                            String textToSend = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getThemeName(this, this.appTheme)) : text;
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", textToSend);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Track info: the item is parked in pendingInfoItem and onPrepareDialog for id 3
            // starts the fetch.
            case 6:
                if (this.playlist != null) {
                    atItem = this.playlist.getItem(itemId);
                    if (atItem != null) {
                        this.pendingInfoItem = atItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: builds a PendingIntent that plays this row from this playlist,
            // carrying a second PendingIntent that reloads the saved playlist, and hands it to the
            // cache service, directly when bound or through a DOWNLOAD intent. Each PendingIntent
            // takes a fresh request code from IdGenerator, so an earlier one is not reused.
            case 11:
                if (this.playlist != null) {
                    atItem = this.playlist.getItem(itemId);
                    if (atItem != null && atItem.isDownloadable() && !atItem.playerType.isStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist listToAutoplay = this.playlist;
                        String title = atItem.title;
                        Intent intent = new Intent("com.mivorio.dev842139.app1073798.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev842139.app1073798.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev842139.app1073798.extra.PLAYER_TYPE", 0);
                        if (listToAutoplay != null) {
                            intent.putExtra("com.mivorio.dev842139.app1073798.extra.PLAYLIST_ID", listToAutoplay.id);
                        }
                        intent.putExtra("com.mivorio.dev842139.app1073798.extra.PLAYLIST_MANAGER_PREFIX", Audio626612_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev842139.app1073798.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio626612_PlaylistManager.createLoadIntent(this, "Audio626612_playlist.json");
                        intent.putExtra("com.mivorio.dev842139.app1073798.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(atItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app1073798.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI", atItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1073798.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1073798.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, directly through the bound cache service or by a DOWNLOAD intent with
            // autoplay off.
            case 12:
                if (this.playlist != null) {
                    atItem = this.playlist.getItem(itemId);
                    if (atItem != null && atItem.isDownloadable() && !atItem.playerType.isStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(atItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev842139.app1073798.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI", atItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev842139.app1073798.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    atItem = this.playlist.getItem(itemId);
                    if (atItem != null) {
                        this.audioCacheService.cancelDownload(atItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrackAt(itemId);
                trackEvent = true;
                break;
            // Pause, and stop in group 17, act only on the row that is current in the playlist the
            // service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Rewind: the playing row seeks to 0 and its stored progress is reset; another row
            // only has its stored progress reset, which needs the cache service.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        refresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly or through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    atItem = this.playlist.getItem(itemId);
                    if (atItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(atItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev842139.app1073798.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI", atItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        // Any matched group counts as handled, even when its checks stopped it from acting.
        return true;
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginMerge();
                // When the service's list matches the old playlist, the selection is left alone;
                // otherwise a service list that is not the same playlist as the new one ends the
                // sync, leaving the service untouched.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only when its item equals the service's current
                    // item; otherwise the current item is searched in the new list by equality,
                    // then by uri. Example: index -1 with the current item's uri found at row 4
                    // selects row 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found stays -1 and leaves the new list's selection as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a list, so the new list
                // shows the live state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * False without the cache service or a file name; otherwise checks for the file inside the
     * service's cache directory. TrackInfoTask calls it on its background thread.
     */
    private boolean isCacheFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * After binding, opens the shared cache file, merges this screen's own cache file into it and
     * deletes that file, then starts reconciliation when the map was already in memory.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).reference.get();
            audioCacheBound = true;
            // Checked before openCacheFile, so it reflects whether the map was already loaded
            // rather than loaded by this call.
            boolean loaded = AudioCacheService.getCacheMap("audio_cache.dat") != null;
            audioCacheService.openCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio626612_cache.dat");
            // A map still loading is reconciled once AudioCacheServiceReceiver hears LOADED.
            if (loaded) {
                startTrackInfoTask();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and cacheManager are cleared; audioCacheService keeps its reference.
            audioCacheBound = false;
            cacheManager = null;
        }
    };
    private boolean audioCacheBound;
    private AudioService audioService;
    /**
     * One connection object, so the binds in onStart and playTrackAt and the unbind in onStop all
     * refer to the same binding.
     */
    private ServiceConnection playerConnection = new ServiceConnectionImpl();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The default until onStart reads the preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
}
