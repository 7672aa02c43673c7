/*
 * Drives the Audio626618 and Audio626612 screens under Robolectric and checks their rows, the play
 * intent a row click starts, the shuffle and repeat buttons with the preferences they write, and
 * the options and context menus. Each test opens a screen through open(), which sets up the
 * activity and then calls host.run(). The list, row and text helpers then read the laid-out views.
 * setUp must run first: it gives every media source a fixed duration, makes AsyncTask work run
 * inline and builds the per-test host that the tests query with get().
 */
package com.mivorio.dev842139.app1073798;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The audio screens as the manifest starts them, bound to real AudioService and AudioCacheService
 * instances; the tall screen keeps every row of Audio626618 laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class AudioScreenTest {

    private AndroidHost host;

    @Before
    public void setUp() {
        // Every data source reports a 5000 ms duration and a zero preparation delay, so preparing
        // never waits on the clock.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        // The cache reconcile task runs on the main thread, so it cannot race the test.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // audioServices() is called on the host before any screen opens, and later steps read the
        // services back from this same host.
        host = new AndroidHost().audioServices();
    }

    /**
     * The registry of cache maps and the broadcast manager, with the receivers of this test's
     * screens and services, outlive the test's application.
     */
    @After
    public void tearDown() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Clearing the static instance makes the next getInstance() build a new manager with no
        // receivers registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void audio626618OpensWithItsRowsAndARowClickPlaysIt() {
        Audio626618 screen = open(Audio626618.class);
        // The screen shows four rows, and the second one, at position 1, is the one this test
        // plays.
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertEquals("Tone B", text(row(screen, 1), R.id.row_title));
        assertEquals("A short 660 Hz tone", text(row(screen, 1), R.id.row_description));

        row(screen, 1).performClick();
        // The click is the last thing that started a service, so taking the final intent skips any
        // the screen started while it was set up.
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Intent play = started.get(started.size() - 1);
        assertEquals(AndroidHost.PLAY, play.getAction());
        // The -1 default makes a missing extra show up as -1 rather than as a valid index.
        assertEquals(1, play.getIntExtra("com.mivorio.dev842139.app1073798.extra.TRACK_INDEX", -1));
        // The title and the row status are read only after host.run().
        host.run();
        assertEquals("Tone B", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("Playing", text(row(screen, 1), R.id.row_status));
    }

    /** The launch intent's AutoPlayTrack plays once: a recreated screen keeps the track chosen since. */
    @Test
    public void autoPlayTrackPlaysOnlyOnTheFirstCreation() {
        // setup() takes the activity through create, start and resume, with the AutoPlayTrack
        // extra asking for row 1.
        ActivityController<Audio626618> controller = Robolectric.buildActivity(Audio626618.class,
                new Intent(RuntimeEnvironment.getApplication(), Audio626618.class).putExtra("AutoPlayTrack", 1)).setup();
        host.run();
        assertEquals("Tone B", host.get(AudioService.class).getCurrentTitle());
        row(controller.get(), 0).performClick();
        host.run();
        // recreate() builds the activity again from the same intent, so the extra is still there;
        // expecting Tone A shows that it is not applied a second time.
        controller.recreate();
        host.run();
        assertEquals("Tone A", host.get(AudioService.class).getCurrentTitle());
    }

    @Test
    public void shuffleAndRepeatButtonsChangeModeIconAndPreferenceThatANewScreenReads() {
        Audio626618 screen = open(Audio626618.class);
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // The tint before any click is the baseline that the on state must differ from.
        int offColor = color(shuffle);

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // The screen keeps its playlist in a private field named playlist, which is read here by
        // reflection.
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertNotEquals(offColor, color(shuffle));
        // getCreatedFromResId tells which drawable resource the button now shows.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The preferences are read by the name and the private mode (0) that the screen writes
        // them with.
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev842139.app1073798.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        // A second screen is opened with the preferences left in place, so it must start with the
        // same modes.
        Audio626618 next = open(Audio626618.class);
        playlist = ReflectionHelpers.getField(next, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        // The new screen's shuffle tint is compared with the first screen's on tint, not with the
        // off baseline.
        assertEquals(color(shuffle), color((ImageButton) next.findViewById(R.id.indicator_shuffle)));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) next.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareFromTheOptionsMenuSendsTheCurrentTrack() {
        Audio626618 screen = open(Audio626618.class);
        row(screen, 1).performClick();
        host.run();

        // getOptionsMenu gives the menu the activity created, or null if it never made one.
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNotNull(menu);
        menu.performIdentifierAction(R.id.share, 0);
        // getNextStartedActivity removes and returns the oldest activity intent not yet consumed.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Tone B", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRowsContextMenuHoldsTheEntriesThatFitIt() {
        Audio626618 screen = open(Audio626618.class);
        // Row 1 is played first so that it is the playing row whose menu is checked below.
        row(screen, 1).performClick();
        host.run();

        // Playing row: pause, stop, restart; then the screen's info, sound and share entries.
        assertEquals(Arrays.asList(16, 17, 18, 6, 1, 2, 3, 4), groups(screen, 1));
        // A remote file: play and its download entries; a stream: play only.
        assertEquals(Arrays.asList(14, 11, 12, 6, 1, 2, 3, 4), groups(screen, 2));
        // The stream row's list lacks groups 11 and 12, which the remote-file row has.
        assertEquals(Arrays.asList(14, 6, 1, 2, 3, 4), groups(screen, 3));

        // The download states the cache service tells of: cancel while downloading, delete once
        // downloaded, and the row redrawn with its new state.
        AudioCacheService cache = host.get(AudioCacheService.class);
        // The row's uri is the key the cache service keys its status by.
        String uri = ((AudioListAdapter) list(screen).getAdapter()).getItem(2).uri;
        cache.setItemStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);
        host.run();
        // While downloading, groups 11 and 12 give way to 13.
        assertEquals(Arrays.asList(14, 13, 6, 1, 2, 3, 4), groups(screen, 2));
        cache.setItemStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
        host.run();
        assertEquals("Downloaded", text(row(screen, 2), R.id.row_status));
        // Once downloaded, group 19 takes that place.
        assertEquals(Arrays.asList(14, 19, 6, 1, 2, 3, 4), groups(screen, 2));
    }

    @Test
    public void audio626612OpensWithItsRowsAndRefresh() throws Exception {
        // The playlist file is written before the screen opens, so the screen reads these five
        // rows from it.
        saveAudio626612Playlist();
        Audio626612 screen = open(Audio626612.class);
        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertEquals("Tone A", text(row(screen, 0), R.id.row_title));
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    /** The playlist an earlier run of Audio626612 saved, so the screen loads it and fetches no feed. */
    static void saveAudio626612Playlist() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withTracks(app, R.array.Audio626612_track_files,
                R.array.Audio626612_track_titles, R.array.Audio626612_track_descriptions, R.array.Audio626612_track_types);
        // key and id are set on the builder directly before build().
        builder.key = "Audio626612/playlist_0";
        builder.id = Audio626612.class.getName();
        // The file name here must match the one Audio626612 loads.
        new Playlist.PlaylistLoader(builder.build()).save(app, "Audio626612_playlist.json");
    }

    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        return activity;
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(Activity screen, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; the h900dp
        // qualifier keeps all four rows laid out, so this never dereferences null in these tests.
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int color(ImageButton button) {
        // The button's filter must be a PorterDuffColorFilter, or the cast throws.
        return ((PorterDuffColorFilter) button.getColorFilter()).getColor();
    }

    /**
     * The group ids of the context menu a long press on the row opens; each item's id is the row.
     */
    private static List<Integer> groups(Activity screen, int position) {
        // A long press makes the window build the context menu, which is then read from its
        // private mContextMenu field.
        row(screen, position).performLongClick();
        ContextMenuBuilder menu = ReflectionHelpers.getField(screen.getWindow(), "mContextMenu");
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every item must carry the row position as its id; only the group ids are collected
            // and returned.
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }
}
