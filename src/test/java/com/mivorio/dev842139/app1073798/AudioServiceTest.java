/*
 * Binds AudioService the way the screens do, sends it play, pause and next intents, and checks its
 * state and the broadcasts it sends. The receiver registered in setUp turns each STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and ERROR broadcast into one string in events, so a test asserts the
 * sequence. bind() must run before send(), because send() reads its actions from the bound service
 * and bind() gives it Audio626618's four tracks. Every media source lasts TRACK_MILLIS, which lets
 * the tests play tracks to their end by idling the main looper. The last two tests drive the same
 * service from taps on the Audio626618 screen.
 */
package com.mivorio.dev842139.app1073798;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * AudioService driven by the intents the screens send; ShadowMediaPlayer stands for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * These prefixes are joined to the broadcast action names and the extra keys the service uses.
     */
    private static final String B = "com.mivorio.dev842139.app1073798.broadcast.";
    private static final String E = "com.mivorio.dev842139.app1073798.extra.";
    /**
     * This is the length of every track, and also the unit the tests idle the looper by to finish
     * tracks.
     */
    private static final int TRACK_MILLIS = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /** STATE_CHANGED states, NOW_PLAYING_TEXT_CHANGED texts and ERROR messages, in order. */
    private final List<String> events = new ArrayList<>();
    private AndroidHost host;
    private AudioService service;

    @Before
    public void setUp() {
        // Every source reports TRACK_MILLIS as its duration and has no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        filter.addAction(B + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(B + "ERROR");
        // A filter may list categories that an intent lacks, so adding DEFAULT still lets
        // broadcasts with no category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is chosen by the action's suffix: STATE for state changes,
                // ERROR_MESSAGE for errors, and NOW_PLAYING_TEXT otherwise. For example, a play
                // records "Preparing", "Tone B", "Playing".
                String extra = intent.getAction().endsWith("STATE_CHANGED") ? "STATE"
                        : intent.getAction().endsWith("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT";
                events.add(intent.getStringExtra(E + extra));
            }
        }, filter);
        host = new AndroidHost().audioServices();
    }

    /** Binds as the screens do (START) and hands the service Audio626618's shipped playlist. */
    private void bind() {
        // The START action with AudioService as the component matches the intent the screens bind
        // with.
        app.bindService(new Intent("com.mivorio.dev842139.app1073798.audio.action.START", null, app, AudioService.class),
                new ServiceConnection() {

                    @Override
                    @SuppressWarnings("unchecked")
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The binder holds a reference to the service instance, and that reference
                        // is kept for the tests to call.
                        service = ((ServiceBinder<AudioService>) binder).reference.get();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // Idling the main looper delivers onServiceConnected; without it, service would still be
        // null on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio626618/playlist_2";
        // The service gets Audio626618's four shipped tracks: 0 and 1 are tones, 2 cannot be
        // opened in one test, and 3 is a stream.
        service.setPlaylist(builder.withTracks(app, R.array.Audio626618_track_files, R.array.Audio626618_track_titles,
                R.array.Audio626618_track_descriptions, R.array.Audio626618_track_types).build());
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no track extras, which is how pause and next are sent.
        if (trackIndex >= 0) {
            intent.putExtra(E + "TRACK_INDEX", trackIndex).putExtra(E + "PLAYER_TYPE", 0);
        }
        app.startService(intent);
        host.run();
    }

    @Test
    public void playOfTrackBroadcastsPreparingThenPlayingWithItsTitle() {
        bind();
        send(service.getPlayAction(), 1);
        // A fresh play gives three events: the preparing state, then the title text, then the
        // playing state.
        assertEquals(Arrays.asList("Preparing", "Tone B", "Playing"), events);
        assertTrue(service.isPlaying());
        assertEquals(TRACK_MILLIS, service.getDuration());
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        bind();
        send(service.getPlayAction(), 0);
        events.clear();
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Playing the same index after a pause only produces "Paused" and "Playing", with no
        // "Preparing".
        send(service.getPlayAction(), 0);
        // No Preparing: the paused player starts again instead of reopening the track
        assertEquals(Arrays.asList("Paused", "Playing"), events);
        assertEquals("Tone A", service.getCurrentTitle());
    }

    @Test
    public void nextAtTheLastTrackStopsUnlessRepeatingAll() {
        bind();
        // Track 3 is the last one and is a stream, so next has no track after it.
        send(service.getPlayAction(), 3);
        assertTrue(service.isStreaming());
        events.clear();
        send(service.getNextAction(), -1);
        // A stop clears the now-playing text, which arrives as an empty string.
        assertEquals(Arrays.asList("Stopped", ""), events);
        assertTrue(service.isStopped());

        send(service.getPlayAction(), 3);
        // The repeat mode is changed while track 3 plays, so the next that follows wraps to track
        // 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone A", service.getCurrentTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completedTrackRepeatsWithOneTrack() {
        bind();
        // The repeat mode is set before play, so it is in force when the track completes.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        events.clear();
        // Idling for one track length runs the shadow player to completion; with ONE_TRACK the
        // same track reopens, so the three play events repeat for index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS));
        assertEquals(Arrays.asList("Preparing", "Tone B", "Playing"), events);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackThatCannotBeOpenedBroadcastsError() {
        // The IOException is tied to the data source of track 2, so opening that track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://example.org/audio/sample.mp3"),
                new IOException("unreachable"));
        bind();
        send(service.getPlayAction(), 2);
        // Only the last event is checked, and it must be the error message naming the track.
        assertEquals("Failed to open Sample file", events.get(events.size() - 1));
        assertTrue(service.isStopped());
    }

    /** Done when: a tapped row of Audio626618 plays, and the screen follows the service. */
    @Test
    public void tappingARowOfAudio626618PlaysIt() {
        Audio626618 screen = Robolectric.buildActivity(Audio626618.class).setup().get();
        host.run();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // getChildAt(1) is the second laid-out child, which is position 1 while the list is not
        // scrolled.
        rows.getChildAt(1).performClick();
        host.run();
        View play = screen.findViewById(R.id.play);
        View pause = screen.findViewById(R.id.pause);
        assertTrue(host.get(AudioService.class).isPlaying());
        assertEquals("Tone B", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // While playing, the play button is gone and the pause button shows; after the pause they
        // swap.
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());

        pause.performClick();
        host.run();
        assertTrue(host.get(AudioService.class).isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
    }

    /** Done when: with shuffle on and repeat off, a tapped row plays first, then every other row once. */
    @Test
    @Config(qualifiers = "h900dp")
    public void tappedRowLeadsTheShuffledOrderOfAudio626618() {
        Audio626618 screen = Robolectric.buildActivity(Audio626618.class).setup().get();
        host.run();
        // Shuffle is turned on through the button, with repeat left as a fresh screen starts it.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        host.run();
        List<Integer> played = new ArrayList<>();
        IntentFilter trackChanged = new IntentFilter(B + "TRACK_CHANGED");
        trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Each TRACK_CHANGED records the service's current index, which gives the order
                // the tracks played in.
                played.add(host.get(AudioService.class).getPlaylist().getCurrentIndex());
            }
        }, trackChanged);
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Each of the four rows is tapped in turn, and the order that follows is checked from each
        // one.
        for (int row = 0; row < 4; row++) {
            played.clear();
            rows.getChildAt(row).performClick();
            host.run();
            // Ten track lengths is more than the four tracks need, so the whole order plays out
            // and the service stops.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10 * TRACK_MILLIS));
            assertEquals(row, (int) played.get(0));
            // Sorting must give exactly 0, 1, 2 and 3, which means every row played once and none
            // twice.
            assertEquals(Arrays.asList(0, 1, 2, 3), played.stream().sorted().collect(Collectors.toList()));
            assertTrue(host.get(AudioService.class).isStopped());
        }
    }
}
