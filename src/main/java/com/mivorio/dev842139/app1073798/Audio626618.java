/*
 * Shows a playlist of audio tracks in a list with transport controls, and keeps the list and
 * controls in step with a bound playback service and a bound download cache service. The playlist
 * is either built at once from resource arrays or, when it is expandable, requested from a
 * playlist manager service. The manager's answers come back as local broadcasts that replace the
 * playlist field, which is then merged with the playback service's own playlist. onStart binds the
 * services and registers the receivers, and onStop saves, cancels, unbinds and unregisters in
 * turn. Row context menus drive a track info dialog, downloads, playback commands and setting a
 * track as ringtone, notification or alarm sound; the last runs through a chain of permission
 * steps whose state lives in pendingType and pendingPosition. Shuffle and repeat modes are stored
 * in shared preferences and pushed into both the local and the service playlist.
 */
package com.mivorio.dev842139.app1073798;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the transport buttons and as the track click and context menu
 * listener handed to AudioListAdapter in refreshPlaylistAdapter, so row taps end in onTrackClicked
 * and row long-presses in onCreateTrackContextMenu.
 */
public class Audio626618 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackContextMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * The field is static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626618_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities are listed in a string array resource rather than in
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The trackInfo fields hold the text of the track info dialog (id 2). fillTrackInfo or
     * clearTrackInfo set them, onSaveInstanceState and onCreate carry them across recreation, and
     * onPrepareDialog copies each non-empty one into its own section of trackInfoView.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set from the context menu before showDialog(3),
     * read by onPrepareDialog(3) to start the lookup, and cleared when a result is shown or the
     * lookup is cancelled. It is saved under GettingTrackInfo so that onCreate notices a lookup
     * that was in progress during recreation.
     */
    AudioItem pendingItem;
    /**
     * Lookup running for pendingItem, kept so that the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    MetadataTask currentMetadataTask;
    /**
     * Uri of a live stream whose lookup was recorded as failed. isNewHtml compares against it, so
     * onPrepareDialog(3) shows an empty result at once instead of asking that server again. Being
     * volatile, a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is produced by the manager service through load or expand rather than
     * built directly. It decides whether onStop saves and onRestart reloads, and it survives
     * recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the playback service are
     * known; onServiceConnected and refreshPlaylistAdapter clear it after acting.
     */
    private boolean needsRefresh;
    /**
     * Set true while a configuration change retains state, and false again in onPause.
     */
    private boolean resumedFlag;
    private int toolbarColor;
    private Toast toast = null;
    private MenuItem refreshMenuItem;
    /**
     * Vertical scroll of the description in dialog 2. It is saved only while the dialog shows and
     * is reset to 0 whenever fresh info is filled in.
     */
    int trackInfoScrollY;
    /**
     * Visibility that the next blink tick applies to the current time view; it flips on every
     * tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Read again from the podcast preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starting color for the control icons and labels, kept until applyThemeColors computes one
     * from the toolbar theme or the toolbar swatch.
     */
    private int iconColor = -536870913;
    /**
     * Color for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from iconColor.
     */
    private int tintColor = -536870913;
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;
    /**
     * Last text written through setTrackTitle. It is kept even when the title view is absent, so
     * it can be saved and restored. Several checks compare it with the no_track string to tell the
     * placeholder from a real title.
     */
    private String statusText;
    /**
     * Broadcast event handling
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each receiver field is non-null just while that receiver is registered with
     * broadcastManager: onStart creates and registers it only when it is null, and onStop
     * unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These flags gate the share menu item and the ringtone, notification, alarm and share context
     * entries; the context handler checks them again before acting.
     */
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Ringtone action in progress across the permission steps: 1 ringtone, 2 notification sound, 3
     * alarm, and -1 for none. The type doubles as the request code of the storage permission
     * request. Both fields return to -1 when the chain ends, whether the action ran or was
     * refused.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * True while dialog 2 is meant to be on screen. OK or cancel clears it, and onPrepareDialog
     * fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Layout of dialog 2, assigned when onCreateDialog(2) inflates it.
     */
    private View trackInfoView;
    /**
     * Playlist shown in the list. It is built in onCreate or replaced by the manager's result, and
     * onServiceConnected may swap it for the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private AudioCacheManager cacheManager;
    private boolean cacheBound;
    /**
     * Cache service obtained on connection. Many actions call it directly when it is non-null and
     * otherwise fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Request to show the refresh spinner that waits for the options menu. It is set when the
     * spinner is asked for before refreshMenuItem exists, applied in onCreateOptionsMenu, and
     * saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * serviceBinding marks that bindService was called for the player, and serviceBound that the
     * connection arrived. onStart binds only when both are false and onStop unbinds when either is
     * true, so each bind from onStart is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Whether the refresh menu item is kept; onCreate sets it true only for an expandable
     * playlist.
     */
    private boolean refreshVisible;
    /**
     * Playback service, null until the connection arrives and again after onDestroy.
     */
    private AudioService audioService;
    /**
     * Looked up again on each updatePlaybackUi and cleared in onStop, which also ends
     * progressUpdater's rescheduling.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Theme index, -1 until AppUtils supplies the default in onCreate; used for the fallback share
     * text.
     */
    int appTheme = -1;
    /**
     * Track index from the launching intent, or -1 for none. It is consumed once, by
     * onServiceConnected or refreshPlaylistAdapter, whichever finds both the playlist and the
     * service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Current cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Connection to AudioService, used both for the bind in onStart and for the bind made by
     * playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes out of the binder's reference, and the checks below allow
            // for it being null.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;

            // The controls are refreshed from the service before the two playlists are reconciled.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // When the service has no playlist or an empty one, it is given this activity's
            // playlist without starting playback.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When both describe the same playlist, the service's instance is adopted so
                    // that its current index and state show in the list, and the adapter is
                    // pointed at it.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // A requested auto-play track wins over needsRefresh, and either is acted on once
                // and then cleared. Example: launched with AutoPlayTrack 2, the track at index 2
                // plays and autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            // The mode icons are set last, after the service's playlist may have changed.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            // Read before openCacheFile, so it tells whether a cache map for this file already
            // existed. In that case no LOADED broadcast is awaited and the sync starts here.
            boolean loaded = AudioCacheService.getCacheMap("audio_cache.dat") != null;
            cacheService.openCacheFile("audio_cache.dat");
            // Entries kept under this activity's own cache file name are passed to
            // mergeAndDeleteFile after the shared file is opened.
            cacheService.mergeAndDeleteFile("Audio626618_cache.dat");
            // With the cache service known, the cache entries are reconciled with the files on
            // disk and with the current playback; a map still loading is reconciled on LOADED.
            if (loaded) {
                startCacheSync();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only cacheBound and cacheManager are reset here; cacheService keeps its last
            // value.
            cacheManager = null;
        }
    };
    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // When the view has not been looked up yet, a tick does nothing and the blink state
            // stays as it is.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart, which registers every receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626618_activity_title);

        // The control bar comes from a stub. With NO_ID the inflated layout keeps the id set in
        // its own layout instead of taking one from the stub. When inflation yields nothing, the
        // stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already known; updatePlayPauseButtons uses the same
        // lazy lookup.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The previous, next, shuffle and repeat buttons are optional in the layout, and each one
        // present gets this activity as its click listener.
        ImageButton prevButton;
        prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton;
        nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton;
        shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton;
        repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several handlers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTheme == -1) {
            appTheme = AppUtils.getDefaultTheme(this);
        }
        // Set when the saved state shows that the info dialog was open or a lookup was pending;
        // the playlist load below then passes a maximum age of 0.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no auto-play. The track is read on the first creation only and consumed
            // once, either in onServiceConnected or in refreshPlaylistAdapter.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;
        // True while the manager is still working on a request, for example one made before a
        // configuration change. No new request is sent then, and its broadcast is awaited.
        boolean isActive = Audio626618_PlaylistManager.isLoadingOrExpanding(this);

        if (!isActive) {
            // An expandable playlist is loaded through the manager, which answers with
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio626618_track_types, R.array.Audio626618_track_files);
            if (playlistExpandable) {
                refreshVisible = true;
                // One day, sent to the manager as
                // MAX_AGE_MILLISECS. It drops to 0 while track info is showing or being fetched.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || showTrackInfo) {
                    maxAgeMillis = 0;
                }
                refreshPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built in place from four parallel resource arrays,
                // takes the current shuffle and repeat modes, and is shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio626618/playlist_2";
                builder = builder.withTracks(this,
                        R.array.Audio626618_track_files,
                        R.array.Audio626618_track_titles,
                        R.array.Audio626618_track_descriptions,
                        R.array.Audio626618_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getCurrentShuffleMode();
                builder.repeatMode = getCurrentRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On first creation the flags are computed here; after recreation the restored ones
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio626618_track_types, R.array.Audio626618_track_files);
                refreshVisible = playlistExpandable;
            }
            boolean isExpanding = Audio626618_PlaylistManager.isExpanding(this);
            // While the manager is expanding, the spinner is requested; it appears once the menu
            // exists.
            if (isExpanding) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is attached again when ad loading was put off until now.
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, layout);
    }


    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu encodes its action in the group id (6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and the row position in the item id; onContextItemSelected decodes both.
        // An invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the flag.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry row positions; an id of -1 goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int categoryId = item.getGroupId();
        Intent intent;

        Playlist playlist;
        AudioItem audioItem;
        switch (categoryId) {
            case 6:
                // The item is kept in pendingItem before showDialog(3), whose onPrepareDialog
                // starts the lookup for it.
                playlist = this.playlist;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // Without write-settings permission the user is first sent to the system
                    // settings screen, and onActivityResult resumes with the storage permission.
                    // Both paths record the type and position in pendingType and pendingPosition.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // An item with neither title nor uri gives an empty description, which
                            // is replaced by the listening_to text with the theme name.
                            String trackDescription = describeNowPlaying(audioItem);
                            if (trackDescription.length() == 0) {
                                String themeName = AppUtils.getThemeName(this, appTheme);
                                trackDescription = getString(R.string.listening_to, themeName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 12:
                // Group 12 queues a download without playback. Only downloadable tracks that are
                // not live streams qualify. The bound service is called directly; otherwise
                // AudioCacheService is started with a DOWNLOAD intent and AUTOPLAY false.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.playerType.isStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev842139.app1073798.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev842139.app1073798.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 11:
                // Group 11 downloads a track and then plays it. A play intent for AudioService is
                // wrapped in a PendingIntent and handed to the cache service to fire after the
                // download. A second PendingIntent inside it lets the player reload the saved
                // playlist.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.playerType.isStream()) {
                        // Each PendingIntent gets a fresh request code. With flags 0, getService
                        // returns an existing PendingIntent with its old extras when the intent
                        // and request code match, so distinct codes keep each request's extras.
                        int requestId = IdGenerator.nextId();
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev842139.app1073798.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app1073798.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev842139.app1073798.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app1073798.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app1073798.extra.PLAYLIST_MANAGER_PREFIX", Audio626618_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app1073798.extra.TITLE", title);
                        }
                        // The load intent names the same playlist file that savePlaylist and the
                        // expand request use.
                        Intent loadIntent = Audio626618_PlaylistManager.createLoadIntent(this, "Audio626618_playlist.json");
                        PendingIntent pi = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev842139.app1073798.extra.PLAYLIST_LOAD_INTENT", pi);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        // getService can return null; the user is then told that the audio service
                        // could not be started.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app1073798.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1073798.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1073798.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio626618.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (this.playlist != null && cacheService != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // This restarts the track from the beginning. If the service is on this playlist and
            // the row is its current track, it also seeks to 0. The stored cache progress is reset
            // whenever the cache service is bound, and the list is redrawn so the progress display
            // changes.
            case 18:
                boolean resetView = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        resetView = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        resetView = true;
                    }
                    if (resetView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 16:
                // Pause and stop are sent only when the row is the service's current track on this
                // same playlist, so they never act on another playlist's playback.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both just play the row.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 19:
                // Group 19 deletes the cached file, either directly or through a DELETE intent to
                // AudioCacheService.
                playlist = this.playlist;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev842139.app1073798.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1073798.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);

        }

        // Every handled group reports the item as consumed.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen started from
        // requestWriteSettingsPermission. The permission is checked again instead of reading the
        // result code. If it is granted and an action is pending, the chain moves on to the
        // storage permission; otherwise the pending action is dropped.
        switch (requestCode) {
            case 50:
                boolean writeSettingsOk = canWriteSettings();
                if (writeSettingsOk) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        requestStoragePermission(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is forced into the toolbar with its icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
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

        // refreshMenuItem is kept only while the refresh item exists. A spinner requested earlier
        // through refreshSpinning is applied now that the item is there.
        if (refreshVisible) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Private preferences holding REPEAT_MODE and PLAYLIST_MODE. setRepeatMode and setShuffleMode
     * write them, and the getSaved methods read them.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app1073798.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getCurrentRepeatMode() {
        // The saved value comes first. Because getSavedRepeatMode falls back to OFF when nothing
        // is stored, the playlist and service values are consulted only when the preferences
        // object is null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getCurrentShuffleMode() {
        // As with repeat mode, the saved value falls back to SEQUENTIAL, so the playlist and
        // service are consulted only when the preferences object is null.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            String repeatModeStr = settingsPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            String shuffleModeStr = settingsPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Per-activity preferences, separate from getSettingsPrefs. listIndex defaults to 0, the
        // top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, and NO_POSITION, as with an empty list,
            // becomes 0. The playlist's playback state and current index are stored beside it, and
            // commit writes synchronously.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and holds the same playlist as this activity; most
        // controls branch on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private boolean hasTelephony() {
        // Assumed true when no TelephonyManager is available, and false only for phone type NONE.
        boolean telephonyOK = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyOK = false;
            }
        }
        return telephonyOK;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }

    }

    private void showRefreshAction() {
        // Set the refresh action to the "Spinning" state, or remember to do so once the menu exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            // The request has been met, so nothing is left pending.
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Clearing the flag also drops any spinner request still waiting for the menu.
        refreshSpinning = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only when the service plays this activity's playlist; otherwise the
            // whole display is reset.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when nothing is shown yet or
                    // the placeholder is.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int pos = audioService.getPosition();
                    // A position of -1 from the service means none, and the display then shows
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        String durationStr = TimeFormat.format(dur);
                        setTotalTime(durationStr);
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, progressUpdater is scheduled one second out and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act. The service seeks only if it is on this playlist, while the
                // time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);

            } else {
                // Reset the display
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // The list is redrawn so that no row still shows this playlist as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this playlist. For example, playback of
        // another playlist leaves Play visible here.
        boolean forPlay = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            forPlay = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text survives until the view
        // appears and across recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    private void resetSeekBar() {
        // The bar is looked up again if onStop cleared it; the current time label resets to 0:00
        // either way.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopTimeBlink() {
        // Stopping makes the time visible again so that a tick does not leave it hidden. Nothing
        // happens if the view was never found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getCurrentShuffleMode());
        updateRepeatIcon(getCurrentRepeatMode());
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static setter, which is set before the SAVE
        // intent starts the service. The file name matches the one used for loading and expanding.
        Intent intent = new Intent("com.mivorio.dev842139.app1073798.Audio626618.PlaylistManager.action.SAVE", null, this, Audio626618_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME", "Audio626618_playlist.json");
        Audio626618_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void playTrack(final int position) {
        // The index is set on the local playlist first, so the service receives the playlist with
        // this track already marked current.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // Nothing is sent when the adapter has no item at that position or the service is not
            // connected.
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // Send Play Intent
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The play intent carries the track index and is reused for binding when the service
            // is not bound yet.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app1073798.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so that the next title update looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // Nothing is merged without a bound service and a new playlist. If the service's playlist
        // differs from the one this activity showed, the new playlist must be the same as the
        // service's, or the method returns and leaves the service alone. The new playlist then
        // takes the service's current track.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.beginMerge();
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if the item there equals the item it
                    // plays. Otherwise the playing item is searched in the new playlist, first as
                    // an item and then by uri. Example: the service's index is -1 while it plays
                    // an item found at index 5 of the new playlist, so index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so that the list shows it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service adopts the new playlist even when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // Needs the bound cache service, and a null or empty name counts as absent. The name is
        // resolved inside the cache directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so that restoreListPosition can return to
        // it.
        saveListPosition();
        resumedFlag = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status leads to a new
        // expand, SAVED leads to a load that accepts a copy up to one day old, and any other
        // status leads to nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio626618_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The player is bound with a START action and player type 0, unless a bind is already in
        // place or pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev842139.app1073798.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1073798.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Playback broadcasts for state, now-playing text, position, track change and error all go
        // to AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073798.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Results of setting a ringtone, notification or alarm sound go to SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073798.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // LOADED from the cache service starts a reconciliation.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073798.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        // Load, save, expand and error answers from the playlist manager go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1073798.Audio626618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.Audio626618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.Audio626618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.Audio626618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app1073798.Audio626618.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Run before the service connects, this resets the controls; the connection callback
        // refreshes them again later.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio626618_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The running reconciliation is cancelled before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Views cached from earlier lookups are dropped. Hiding the spinner also clears any
        // pending spinner request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled, and the pending item is dropped.
        if (currentMetadataTask != null) {
            currentMetadataTask.cancel(true);
            currentMetadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stops the ticks of the blink timer.
        blinker.stop();
        super.onDestroy();
    }

    private static String getEventName() {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this activity's playlist and asks it to play the
                // playlist's current index, or index 0 when there is no playlist.
                if (audioService != null) {

                    // Send Play Intent
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app1073798.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev842139.app1073798.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next are forwarded to it.
                // Otherwise only the local current index moves and the list is redrawn, without
                // any playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio626618.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio626618.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
                // the new state.
                Playlist.ShuffleMode currentShuffleMode = getCurrentShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = getCurrentRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (currentRepeatMode) {
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        int id = item.getItemId();
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        switch (id) {
            // The shuffle items leave done false, so the superclass also receives them.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                done = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                done = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items act only when a playlist exists; otherwise the superclass
                // receives them.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;
            }
            case R.id.share: {
                // The share text comes from the service's current track, title plus uri where
                // allowed, or else from the playlist's current item, and empty text falls back to
                // the theme name. Example: a title Song whose uri should not show gives
                // listening_to with Song.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem uriTrack = audioService.getCurrentItem();
                    if (uriTrack != null && uriTrack.shouldShowUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += uriTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    shareText = describeNowPlaying(currentTrack);
                }
                if (shareText.length() == 0) {
                    String themeName = AppUtils.getThemeName(this, appTheme);
                    shareText = getString(R.string.listening_to, themeName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                done = true;
                break;
            }
            case R.id.refresh:
                // Refresh stores the scroll position and starts a fresh expand, which shows the
                // spinner until the manager replies.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();

                done = true;
                break;
            default:
                break;
        }

        if (!done) {
            done = super.onOptionsItemSelected(item);
        }
        return done;

    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the
     * uri when shouldShowUri is true, all inside the listening_to string. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title only the uri is
     * used; with neither, or for a null item, the result is empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String stationName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                stationName = title;
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    stationName = stationName + " (";
                    if (hasArtist) {
                        stationName = stationName + trackArtist;
                        if (hasAlbum) {
                            stationName = stationName + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            stationName = stationName + ", " + trackYear;
                        }
                    } else {
                        if (hasAlbum) {
                            stationName = stationName + trackAlbum;
                            if (hasYear) {
                                stationName = stationName + ", " + trackYear;
                            }
                        } else {
                            if (hasYear) {
                                stationName = stationName + trackYear;
                            }
                        }
                    }
                    stationName = stationName + ")";
                }
                if (item.shouldShowUri()) {
                    if (stationName.length() > 0) {
                        stationName = stationName + " ";
                    }
                    stationName = stationName + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    stationName = item.uri;
                }
            }
        }
        return stationName.length() == 0 ? "" : getString(R.string.listening_to, stationName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type set in requestStoragePermission, and the position
        // comes from pendingPosition. A denial does nothing, and in every case the pending action
        // is cleared afterwards.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change.
        resumedFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void startPlaylistExpand() {
        // The manager receives an empty template with the playlist key, id and current modes
        // through its static setter, and the resource ids of the four track arrays, the file name
        // and SAVE_AFTER_EXPANDING through the intent. It answers with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev842139.app1073798.Audio626618.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626618_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio626618/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.id = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Audio626618_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626618_track_files);
        intent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626618_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626618_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626618_track_types);
        intent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME", "Audio626618_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file, passing maxAgeMillis as
        // MAX_AGE_MILLISECS: one day from onCreate and onRestart, or 0 from onCreate when track
        // info is involved.
        Intent intent = new Intent("com.mivorio.dev842139.app1073798.Audio626618.PlaylistManager.action.LOAD", null, this, Audio626618_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.FILENAME", "Audio626618_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onTrackClicked(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void applyThemeColors(int selectedColor) {
        int resId;
        // -1 makes iconColor the contrast color of the toolbar theme style and keeps the previous
        // value when that attribute is missing; any other value is used as given. tintColor is
        // then iconColor tinted by the same style, or iconColor itself without one.
        if (selectedColor == -1) {
            resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                iconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeStyle(this, resId));
            }
        } else {
            iconColor = selectedColor;
        }

        tintColor = iconColor;
        resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.tint(ThemeUtils.getThemeStyle(this, resId), iconColor);
        }


        // Play, pause, previous, next and the text labels take iconColor. The shuffle and repeat
        // indicators take tintColor, the off color that updateShuffleIcon and updateRepeatIcon
        // also use.
        ImageView button;
        button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label;
        label = findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(iconColor);
        }

        label = findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(iconColor);
        }

        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        label = findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(iconColor);
        }

    }

    private void refreshPlaylistAdapter() {
        // Returns early if the list is not set up yet.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as its track click and context menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio626618);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The stored scroll position is applied after the data changes.
        restoreListPosition();
        // Auto-play decisions wait until both the playlist and the service exist; until then the
        // pending values are kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sync = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play happens only if the service is stopped, or paused on a different
                // playlist. autoPlayTrack is cleared either way, and needsRefresh only when one of
                // these branches ran.
                if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsRefresh) {
                boolean sync = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, needsRefresh is left as it is.
                return;
            }
            needsRefresh = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The keys written here must match those read back in onCreate.
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it shows; otherwise no scroll value
        // is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", refreshVisible);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    private void setAsRingtone(final int position, final int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid position, a track
        // that is not a live stream, and, for ringtones only, a phone radio. Each failure shows a
        // toast; success hands the item, the playlist folder and the type to SetRingtoneService.
        boolean externalStorageMounted = isExternalStorageMounted();
        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    boolean locked = item.playerType.isStream();
                    if (locked) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhone = hasTelephony();
                        if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent msg = new Intent(this, SetRingtoneService.class);
                            msg.putExtra("com.mivorio.dev842139.app1073798.SetRingtoneService.AUDIO_ITEM", item);
                            msg.putExtra("com.mivorio.dev842139.app1073798.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msg.putExtra("com.mivorio.dev842139.app1073798.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(msg);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types offered by the context menu have a name; any other
        // type throws IllegalArgumentException.
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return result;
    }

    private void requestStoragePermission(int type, int position) {
        // The pending action is recorded first, so the dialog callbacks and
        // onRequestPermissionsResult know what to run.
        pendingType = type;
        pendingPosition = position;


        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        // Without storage permission, a rationale dialog is shown when the platform asks for one;
        // otherwise the permission is requested at once, with the type as request code.
        if (!hasPermission) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingType is read when the button is pressed. Cancel or any
                                // other button drops the pending action.
                                ActivityCompat.requestPermissions(Audio626618.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With the permission already granted, the action runs now and the pending state is
            // cleared.
            switch (type) {
                case 1: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                default: {
                    break;
                }
            }
            pendingType = -1;
            pendingPosition = -1;
        }

    }

    private void requestWriteSettingsPermission(int type, int position) {
        // OK opens the system write-settings screen for this package with request code 50, and
        // onActivityResult continues from there. Cancel, any other button or dismissing the dialog
        // drops the pending action.
        pendingType = type;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        final Uri packageUri = Uri.parse("package:com.mivorio.dev842139.app1073798");
                        intent.setData(packageUri);
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void showToast(String msg) {
        // A single Toast is kept and its text replaced, so repeated toggles update one toast
        // instead of queueing several. Null or empty messages show nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void fillTrackInfo(AudioItem item, AudioLoadResult result) {
        String shoutcast;
        // A null result, or one identical by reference to AudioLoadResult.empty(), gives just the
        // title and no statistics.
        if (result != null && result != AudioLoadResult.empty()) {
            String nl = System.getProperty("line.separator");

            String description = result.getDescription();
            // A non-empty description from the result is appended after a blank line. Example:
            // title Song and description Live give Song, an empty line, then Live.
            if (description.length() > 0) {
                trackInfoTitle = item.title + nl + nl + result.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            int resId;
            String status;
            // Any non-zero onlineStatus counts as online.
            if (result.onlineStatus != 0) {
                resId = R.string.metadata_status_online;
            } else {
                resId = R.string.metadata_status_offline;
            }
            status = getString(resId);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners,
                    result.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners,
                    result.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate,
                    result.bitrate);

            // Status, listener counts, peak, maximum and bitrate each take one line of
            // trackInfoShoutcast.
            shoutcast = status + nl + currentListeners + nl + peakListeners + nl +
                    maxListeners + nl + bitRate;

        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are set empty here, so their sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final AudioLoadResult result) {
        // The task and pending item are cleared before posting. The dialog work runs on the main
        // thread, where the progress dialog is removed, the fields are filled, the scroll is reset
        // and dialog 2 is shown.
        currentMetadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends a lookup before its result is shown: the task and pending item are dropped and the
     * fields of dialog 2 are blanked.
     */
    void clearTrackInfo() {
        currentMetadataTask = null;
        pendingItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * New fields start at the top of the dialog; onPrepareDialog(2) copies them into trackInfoView
     * when showDialog(2) follows.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 is only reused while its view is known; otherwise it is dropped so that
     * onCreateDialog inflates it again.
     */
    void prepareTrackInfoDialog() {
        if (trackInfoView == null) {
            removeDialog(2);
        }
    }

    private boolean isNewHtml(String html) {
        // A null lastBadHtml makes any non-null uri new, and a null uri is never new.
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog and dialog 3 the progress dialog of a lookup. Both are
        // managed dialogs, so they are created once and kept between showDialog calls until
        // removed.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated layout is stored in trackInfoView, where onPrepareDialog and
                // onSaveInstanceState find it.
                final View layout = trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio626618.this)
                        .setCancelable(true)
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog(3) creates it again. With no running task, the dialog is only
                // dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {


                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (currentMetadataTask != null) {
                            currentMetadataTask.cancel(true);
                            currentMetadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs before each showing, so lookups start here and the info text is copied in
        // here.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The views are filled only while the dialog should show and its layout exists.
                if (showingTrackInfo && trackInfoView != null) {
                    View layout = trackInfoView;
                    TextView tv;
                    View view;

                    tv = layout.findViewById(R.id.title_text);
                    if (tv != null) {
                        String titleStr;
                        // An empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleStr = trackInfoTitle;
                        } else {
                            titleStr = getString(R.string.track_has_no_title);
                        }
                        tv.setText(titleStr);
                    }
                    view = layout.findViewById(R.id.artist_heading);
                    View lineView = layout.findViewById(R.id.artist_line);
                    TextView artistTextView = layout.findViewById(R.id.artist_text);
                    // Each section's heading, rule and text are shown together when its text is
                    // non-empty and hidden together otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    view = layout.findViewById(R.id.album_heading);
                    lineView = layout.findViewById(R.id.album_line);
                    TextView albumTextView = layout.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    view = layout.findViewById(R.id.year_heading);
                    lineView = layout.findViewById(R.id.year_line);
                    TextView yearTextView = layout.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    view = layout.findViewById(R.id.shoutcast_heading);
                    lineView = layout.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = layout.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    view = layout.findViewById(R.id.description_heading);
                    lineView = layout.findViewById(R.id.description_line);
                    TextView descriptionTextView = layout.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView sv = layout.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so that it runs after the new text has been
                                // laid out.
                                sv.post(
                                        new Runnable() {

                                            @Override
                                            public void run() {
                                                sv.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Without a pending item there is nothing to look up, and the dialog is removed in
                // a posted step.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams use LiveStreamMetadataTask, unless the uri is the recorded
                    // failure, in which case an empty result is shown at once.
                    boolean live = item.playerType.isStream();
                    if (live) {
                        boolean isNewHtml = isNewHtml(item.uri);
                        if (isNewHtml) {
                            pendingItem = item;
                            // The handler shows the result and records a server that failed in
                            // lastBadHtml, so isNewHtml skips it next time.
                            LiveStreamMetadataTask liveTask = new LiveStreamMetadataTask(new ItemCallbackHandler(this, item));
                            currentMetadataTask = liveTask;
                            liveTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, AudioLoadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataListener listener = new MetadataListener() {


                            @Override
                            public void onMetadataResult(AudioLoadResult result) {
                                showTrackInfo(item, result);
                            }
                        };

                        // Assets are opened through the asset manager, under the playlist folder
                        // when one is set. An IOException shows an empty result through the
                        // handler instead.
                        boolean isAsset = (item.isAsset());
                        if (isAsset) {
                            AssetMetadataLoader assetLoader = new AssetMetadataLoader(listener);
                            currentMetadataTask = assetLoader;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetLoader.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentMetadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {


                                        @Override
                                        public void run() {
                                            showTrackInfo(item, AudioLoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are read by the remote loader, and the listener shows
                            // whatever it returns.
                            RemoteMetadataLoader remoteLoader = new RemoteMetadataLoader(listener);
                            currentMetadataTask = remoteLoader;
                            remoteLoader.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the radio items are checked to match the current modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                int resId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();

                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon in tintColor, ONE_TRACK the repeat-one icon in iconColor, and
        // ALL_TRACKS the repeat icon ending with an iconColor filter. Other values get the off
        // look and return early.
        int color;
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the local playlist, the icon and the preferences. A null
        // or empty message, as from the options menu, shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            SharedPreferences.Editor editor = settingsPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only colors it with iconColor; SEQUENTIAL resets
        // the drawable and colors it with tintColor.
        int color;
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Switching to SHUFFLE reorders the local playlist; switching to SEQUENTIAL only changes
        // the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Reshuffle the service's playlist unless it already shares this playlist's order
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            SharedPreferences.Editor editor = settingsPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimaryDark, int colorPrimary) {
        // -1 means no dark color was found, which leaves the control bar background unchanged. The
        // primary color goes to applyThemeColors, where -1 again means derive from the theme.
        if (colorPrimaryDark != -1) {
            toolbarColor = colorPrimaryDark;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(colorPrimary);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs on the main thread through seekBar.postDelayed and posts itself again a second later
     * only while the service is playing. A null seekBar, as after onStop, ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            boolean empty = audioService == null;
            if (!empty && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String posStr = TimeFormat.format(pos);
                    setCurrentTime(posStr);
                } else {
                    // A position of -1 is passed on as is, and the SeekBar clamps it to 0.
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Handles playback broadcasts only while the service is on this activity's playlist; all
     * others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app1073798.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1073798.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Playing refreshes all controls, Preparing shows the new title at 0:00,
                    // Stopped resets the bar and clears a real title, and Paused starts the time
                    // blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Any state change redraws the list so that the row indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app1073798.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app1073798.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String posStr = TimeFormat.format(position);
                    setCurrentTime(posStr);
                }
            } else if ("com.mivorio.dev842139.app1073798.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. With playback stopped, a real title currently
                // shown is replaced by empty text.
                boolean noText = nowPlayingText == null || nowPlayingText.length() == 0;
                if (noText) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    boolean isStopped = audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped;
                    if (isStopped) {
                        String msg = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(msg)) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev842139.app1073798.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1073798.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1073798.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The cache file has loaded: its entries are reconciled.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    private void startCacheSync() {
        // A new task is made for each request, with this activity passed in so that the background
        // pass can reach its playlist and services.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = Audio626618.this;
        cacheTask.execute();
    }

    /**
     * Applies the manager's answers: a loaded or expanded playlist replaces the local one, a
     * missing saved copy triggers an expand, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1073798.Audio626618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service is bound and has
                // no playlist or the old local one.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist saved = Audio626618_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    // The current mode settings override whatever the loaded playlist carries.
                    playlist = saved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // The merged playlist is saved again after it is shown.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1073798.Audio626618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the playlist is built by expanding the resource
                // arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev842139.app1073798.Audio626618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist p = Audio626618_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app1073798.Audio626618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1073798.Audio626618.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev842139.app1073798.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1073798.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app1073798.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk, connectivity and current playback off the
     * main thread, then redraws the list if anything changed. For example, a pinned entry while
     * offline is marked not downloaded, and a PLAYING entry that is no longer the service's
     * current track becomes STOPPED.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {

        Audio626618 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (playlist != null && activity.cacheService != null) {
                boolean online = ConnectivityUtil.isOnline();
                boolean downloadEnabled = ConnectivityUtil.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sync = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, activeAudioItem is
                    // AudioItem.empty(); isCurrent is only used together with sync.
                    AudioItem activeAudioItem = sync ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < len; i++) {
                        // Cancellation is checked once per track, so the cancel from onStop ends
                        // the pass at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;

                            boolean isCurrent = audioItem.matches(activeAudioItem);
                            if (activity.cacheService.hasItem(audioUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(audioUri);
                                // A pinned entry is marked not downloaded when the device is
                                // offline or its file is missing.
                                if (item.pinned) {
                                    // A pinned entry counts as downloaded only when the device is
                                    // online and its file exists; otherwise it is marked not
                                    // downloaded.
                                    boolean isDownloaded = online && activity.isCachedFilePresent(item.fileName);
                                    if (!isDownloaded) {
                                        activity.cacheService.setItemDownloaded(audioUri, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean isDownloaded = online && activity.isCachedFilePresent(item.fileName);
                                    if (isDownloaded) {
                                        activity.cacheService.setItemDownloaded(audioUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = item.status;
                                // Queued entries start downloading when downloads are allowed and
                                // the track is downloadable and not a live stream.
                                if (downloadEnabled && status == CacheItem.CacheItemStatus.QUEUED) {
                                    boolean isLocked = (audioItem.playerType.isStream());
                                    if (!isLocked && audioItem.isDownloadable()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
                                    if (!sync || !isCurrent) {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (sync && isCurrent) {
                                boolean update = false;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheItemStatus.STREAMING);
                                        update = true;
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheItemStatus.PLAYING);
                                        update = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(audioUri, CacheItem.CacheItemStatus.PAUSED);
                                    update = true;
                                }
                                changed = changed || update;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the pinned and DOWNLOADED rules apply.
                    int len = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (activity.cacheService.hasItem(audioUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(audioUri);
                                if (item.pinned) {
                                    boolean isDownloaded = online && activity.isCachedFilePresent(item.fileName);
                                    if (!isDownloaded) {
                                        activity.cacheService.setItemDownloaded(audioUri, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean isDownloaded = online && activity.isCachedFilePresent(item.fileName);
                                    if (isDownloaded) {
                                        activity.cacheService.setItemDownloaded(audioUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list alone.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
