/*
 * Tests the four playlist manager services by the LOAD, EXPAND, SAVE and CANCEL intents the
 * screens send, and tests Playlist's advance and previous rules directly. listen() turns each
 * manager broadcast into "NAME" or "NAME STATUS" in broadcasts, so every test asserts one ordered
 * list. Feed tests start a local HttpServer through serve(), store its address in feedUrl and
 * install FeedResources, which swaps the placeholder feed entry for that address.
 * freshBroadcastManager runs before each test and stopServer after it. Within a test, listen() is
 * called before the intents are sent, so the receiver is registered when the managers broadcast.
 */
package com.mivorio.dev842139.app1073798;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * The playlist managers driven by the intents the screens send, and the play-order rules of
 * Playlist that playback rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every manager extra key (FILENAME, STATUS, MAX_AGE_MILLISECS and the EXPAND resource ids)
     * starts with this prefix.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app1073798.PlaylistManager.extra.";
    /**
     * Two of the feed's items carry an audio enclosure and one carries none. The first item's
     * itunes:title differs from its title, and the assertions expect the plain title.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
            + "<item><title>Episode 1</title><itunes:title>Other</itunes:title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Notes</title><description>No audio</description></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    /**
     * Both loops over the managers iterate this list in order, so the broadcasts come in the same
     * order.
     */
    private static final List<Class<? extends Service>> MANAGERS = Arrays.asList(Audio626612_PlaylistManager.class,
            Audio626614_PlaylistManager.class, Audio626618_PlaylistManager.class, Audio626624_PlaylistManager.class);

    /** Where the shipped podcast entry points during a test: the feed served by the test. */
    static String feedUrl;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    /**
     * The shipped arrays hold a placeholder feed under example.org; this points that entry at the
     * test's server, so the screens and managers read their own arrays otherwise unchanged.
     */
    @Implements(Resources.class)
    public static class FeedResources extends ShadowResources {
        /**
         * Robolectric injects the Resources instance this shadow stands in for.
         */
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // A @Direct call reaches the real getStringArray and skips this shadow, which would
            // otherwise call itself.
            String[] values = reflector(ResourcesReflector.class, real).getStringArray(id);
            for (int i = 0; i < values.length; i++) {
                // Only an exact match of the placeholder is replaced, in place, so every other
                // entry comes back unchanged.
                values[i] = values[i].equals("https://example.org/podcast.rss") ? feedUrl : values[i];
            }
            return values;
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }

    /**
     * The support library's LocalBroadcastManager outlives Robolectric's reset between tests; a
     * fresh one keeps the screens left by earlier tests from answering this test's broadcasts.
     */
    @Before
    public void freshBroadcastManager() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Done when: Audio626612's LOAD finds no file, its EXPAND reads the feed and saves, and the
     * SAVE it sends on stop leaves the file holding the feed's episodes.
     */
    @Test
    @Config(shadows = FeedResources.class)
    public void audio626612LoadsExpandsAndSavesTheFeedsEpisodes() throws Exception {
        // serve() answers at every path, so the path appended here only has to match the form of
        // the placeholder.
        feedUrl = serve(200, RSS) + "/podcast.rss";
        listen("Audio626612");
        AndroidHost host = new AndroidHost().audioServices();
        ActivityController<Audio626612> screen = Robolectric.buildActivity(Audio626612.class).setup();
        host.run();
        // LOAD reports NOT_FOUND as its status, then EXPAND reads the feed, then the expanded
        // playlist is saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);

        Playlist expanded = Audio626612_PlaylistManager.getCurrentPlaylist();
        // After expanding, both the manager's playlist and the screen's list hold six items.
        assertEquals(6, expanded.size());
        assertEquals(6, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Item 5 is the second episode: its enclosure URL, title and description, with FILE as the
        // player type.
        AudioItem episode = expanded.getItem(5);
        assertEquals("http://127.0.0.1/e2.mp3 Episode 2 Second FILE",
                episode.uri + " " + episode.title + " " + episode.description + " " + episode.playerType);

        // Stopping the activity leads to a fourth broadcast, a second PLAYLIST_SAVED.
        screen.stop();
        host.run();
        assertEquals("PLAYLIST_SAVED", broadcasts.get(3));
        // A fresh loader opens the file and reads it, so the playlist comes from disk and not from
        // memory.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "Audio626612_playlist.json");
        Playlist saved = loader.read(app);
        assertTrue(saved.matches(expanded));
        // Item 4 keeps the RSS title and not the itunes:title.
        assertEquals("Episode 1", saved.getItem(4).title);
    }

    /** Done when: a feed that cannot be read fails Audio626612's EXPAND, and its saved file stays as it was. */
    @Test
    @Config(shadows = FeedResources.class)
    public void expandFailsAndSavesNothingWhenTheFeedFails() throws Exception {
        // Every request gets a 404, so reading the feed fails.
        feedUrl = serve(404, "gone") + "/podcast.rss";
        listen("Audio626612");
        Audio626612_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio626612", "Audio626612/playlist_0").build());
        // A SAVE runs first so the file exists; its bytes are the baseline the failed EXPAND must
        // leave untouched.
        app.startService(intent("Audio626612", "action.SAVE", Audio626612_PlaylistManager.class));
        new AndroidHost().run();
        Path file = app.getFileStreamPath("Audio626612_playlist.json").toPath();
        byte[] saved = Files.readAllBytes(file);
        // EXPAND asks to save after expanding, so an unchanged file shows that the failure stopped
        // the save.
        app.startService(expandIntent("Audio626612", Audio626612_PlaylistManager.class, R.array.Audio626612_track_files,
                R.array.Audio626612_track_titles, R.array.Audio626612_track_descriptions, R.array.Audio626612_track_types));
        new AndroidHost().run();
        // The failure comes as an ERROR broadcast with status ERROR_EXPANDING, and no second
        // PLAYLIST_SAVED follows.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR ERROR_EXPANDING"), broadcasts);
        assertArrayEquals(saved, Files.readAllBytes(file));
    }

    /** Audio626618's SAVE and then LOAD give back an equal playlist with its modes, cursor and metadata. */
    @Test
    public void loadOfASavedPlaylistBroadcastsLoaded() {
        listen("Audio626618");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withTracks(app, R.array.Audio626618_track_files,
                R.array.Audio626618_track_titles, R.array.Audio626618_track_descriptions, R.array.Audio626618_track_types);
        builder.key = "Audio626618/playlist_2";
        builder.id = Audio626618.class.getName();
        // Every field checked after LOAD is set to a value other than its default here, so each
        // one must survive the file.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.options = "o";
        builder.extras = "e";
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(2);
        // A max age of 86400000 ms is one day, and a file saved a moment earlier falls within it.
        saveAndLoad(Audio626618_PlaylistManager::setCurrentPlaylist, Audio626618_PlaylistManager.class, "Audio626618", playlist, 86400000L);
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);

        Playlist loaded = Audio626618_PlaylistManager.getCurrentPlaylist();
        // LOAD builds a new object rather than handing back the one that was saved.
        assertNotSame(playlist, loaded);
        assertTrue(loaded.matches(playlist) && loaded.isSameAs(playlist));
        // One joined string compares the folder, cursor, both modes, options and extras at once.
        assertEquals("Audio626618 2 ALL_TRACKS SHUFFLE o e", loaded.folder + " " + loaded.getCurrentIndex() + " "
                + loaded.repeatMode + " " + loaded.shuffleMode + " " + loaded.options + " " + loaded.extras);
        assertEquals(playlist.getItem(3).description, loaded.getItem(3).description);
    }

    /** A file saved longer ago than MAX_AGE is not loaded: STALE. */
    @Test
    public void loadOfAStalePlaylistIsRefused() throws Exception {
        listen("Audio626618");
        Audio626618_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio626618", "Audio626618/playlist_2").build());
        app.startService(intent("Audio626618", "action.SAVE", Audio626618_PlaylistManager.class));
        new AndroidHost().run();
        Path file = app.getFileStreamPath("Audio626618_playlist.json").toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
        // savedTimeMillis is rewritten to two days ago, twice the one-day max age sent below, so
        // LOAD must report STALE.
        Files.write(file, json.put("savedTimeMillis", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes("UTF-8"));

        // The current playlist is cleared first, so the null checked below shows that LOAD
        // installed nothing.
        Audio626618_PlaylistManager.setCurrentPlaylist(null);
        app.startService(intent("Audio626618", "action.LOAD", Audio626618_PlaylistManager.class)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        new AndroidHost().run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE"), broadcasts);
        assertNull(Audio626618_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        listen("Audio626618");
        // With no current playlist, EXPAND has nothing to expand, so it must report an error.
        Audio626618_PlaylistManager.setCurrentPlaylist(null);
        app.startService(expandWithAudio626618Tracks(Audio626618_PlaylistManager.class));
        new AndroidHost().run();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts);
    }

    /** Each manager hands AudioService the playlist its EXPAND built, so playback holds the new tracks. */
    @Test
    public void expandHandsTheExpandedPlaylistToAudioService() {
        AndroidHost host = new AndroidHost().bindable(AudioService.class);
        for (Class<? extends Service> manager : MANAGERS) {
            // Each round hands a playlist built without tracks to both the service and the
            // manager, so four tracks afterwards can only come from this manager's EXPAND.
            Playlist old = new Playlist.PlaylistBuilder("id", "Audio626618/playlist_2").build();
            host.get(AudioService.class).setPlaylist(old);
            // setCurrentPlaylist is a static method on each manager class, so it is called by
            // reflection for every class in the list.
            ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, old));
            app.startService(expandWithAudio626618Tracks(manager));
            host.run();
            assertEquals(manager.getSimpleName(), 4, host.get(AudioService.class).getPlaylist().size());
        }
    }

    /** A CANCEL that reaches a manager before its queued EXPAND runs ends that EXPAND once, as cancelled. */
    @Test
    public void cancelBeforeExpandIsReportedOnce() {
        for (Class<? extends Service> manager : MANAGERS) {
            listen(screen(manager));
            ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist",
                    ClassParameter.from(Playlist.class, new Playlist.PlaylistBuilder("id", "Audio626618/playlist_2").build()));
            // The service is created directly, so both commands below are queued before its worker
            // looper runs anything.
            Service service = Robolectric.buildService(manager).create().get();
            // CANCEL goes in with start id 1, ahead of EXPAND with start id 2.
            service.onStartCommand(intent(screen(manager), "action.CANCEL", manager), 0, 1);
            service.onStartCommand(expandWithAudio626618Tracks(manager), 0, 2);
            // Idling the manager's own looper runs the queued commands; idling the main looper
            // then delivers the broadcast.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one CANCELLED_EXPANDING per manager means the cancel ended the EXPAND and
        // nothing else was broadcast.
        assertEquals(Collections.nCopies(MANAGERS.size(), "ERROR CANCELLED_EXPANDING"), broadcasts);
    }

    /** The two managers no screen starts answer the same SAVE and LOAD under their own names. */
    @Test
    public void unusedManagersSaveAndLoad() {
        // One playlist of a single asset track serves both managers.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "Audio626614/playlist_1")
                .addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {"a"}, new String[] {"asset"}).build();
        listen("Audio626614");
        // A max age of 0 still yields PLAYLIST_LOADED, according to the expected broadcasts.
        saveAndLoad(Audio626614_PlaylistManager::setCurrentPlaylist, Audio626614_PlaylistManager.class, "Audio626614", playlist, 0L);
        listen("Audio626624");
        saveAndLoad(Audio626624_PlaylistManager::setCurrentPlaylist, Audio626624_PlaylistManager.class, "Audio626624", playlist, 0L);
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        assertTrue(Audio626614_PlaylistManager.getCurrentPlaylist().matches(playlist));
        assertTrue(Audio626624_PlaylistManager.getCurrentPlaylist().matches(playlist));
    }

    /** Past either end the cursor wraps only with ALL_TRACKS; a finished track repeats with ONE_TRACK. */
    @Test
    public void repeatModesDecideWhatFollows() {
        Playlist playlist = fourTracks();
        playlist.setCurrentIndex(3);
        // At the last index, with the default repeat mode, a manual advance returns -1 and leaves
        // the cursor on 3.
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // At index 0 without wrapping, previous stays on 0.
        assertEquals(0, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from 0 wraps to 3, and a completed track at 3 wraps to 0.
        assertEquals(3, playlist.previous());
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.COMPLETED));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a completed track returns its own index 0, while a manual advance still
        // moves on to 1.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.MANUAL));
    }

    /** With SHUFFLE, advance plays every other track once from the current one, and previous retraces it. */
    @Test
    public void shuffleOrderPlaysEachTrackOnce() {
        Playlist playlist = fourTracks();
        // The cursor is set before shuffle(), so the shuffled order starts from index 2.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // played starts with the current index, so after three advances it should hold all four
        // indices.
        List<Integer> played = new ArrayList<>(Arrays.asList(2));
        for (int i = 0; i < 3; i++) {
            played.add(playlist.advance(Playlist.AdvanceReason.MANUAL));
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(played));
        // After three advances the order is used up, and a fourth advance returns -1.
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.MANUAL));
        // The failed advance leaves the cursor on the fourth entry, so previous gives the third
        // entry and then the second.
        assertEquals((int) played.get(2), playlist.previous());
        assertEquals((int) played.get(1), playlist.previous());
    }

    private Playlist fourTracks() {
        return new Playlist.PlaylistBuilder(app).withTracks(app, R.array.Audio626618_track_files, R.array.Audio626618_track_titles,
                R.array.Audio626618_track_descriptions, R.array.Audio626618_track_types).build();
    }

    /** The screen whose intents the manager answers: the part of its name before '_'. */
    private static String screen(Class<?> manager) {
        // For example, "Audio626612_PlaylistManager" gives "Audio626612".
        return manager.getSimpleName().split("_")[0];
    }

    /** The playlist handed over as the screens do, SAVE, then LOAD with the given max age. */
    private void saveAndLoad(Consumer<Playlist> setCurrent, Class<?> manager, String screen, Playlist playlist, long maxAge) {
        // The playlist is set, saved, then cleared to null before LOAD, so the playlist left
        // current afterwards comes from the file.
        setCurrent.accept(playlist);
        app.startService(intent(screen, "action.SAVE", manager));
        new AndroidHost().run();
        setCurrent.accept(null);
        app.startService(intent(screen, "action.LOAD", manager).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        new AndroidHost().run();
    }

    private Intent intent(String screen, String action, Class<?> manager) {
        // For a given screen, the action is "<package>.<screen>.PlaylistManager.<action>" and the
        // file is "<screen>_playlist.json".
        return new Intent("com.mivorio.dev842139.app1073798." + screen + ".PlaylistManager." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    /** EXPAND with the screen's four arrays and save after expanding, as the screen's expand method sends it. */
    private Intent expandIntent(String screen, Class<?> manager, int files, int titles, int descriptions, int types) {
        // Only the caller's resource ids and the save flag vary between EXPAND intents.
        return intent(screen, "action.EXPAND", manager).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
    }

    /** EXPAND of the manager's current playlist into Audio626618's four tracks. */
    private Intent expandWithAudio626618Tracks(Class<?> manager) {
        return expandIntent(screen(manager), manager, R.array.Audio626618_track_files, R.array.Audio626618_track_titles,
                R.array.Audio626618_track_descriptions, R.array.Audio626618_track_types);
    }

    /** Records each broadcast of the screen's manager as its name and, when present, its STATUS. */
    private void listen(String screen) {
        // One filter takes all five of the screen's manager broadcasts, and the category is added
        // as for AudioService's receiver.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.mivorio.dev842139.app1073798." + screen + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The name is the last dotted segment of the action; for example,
                // ".broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                broadcasts.add(status == null ? name : name + " " + status);
            }
        }, filter);
    }

    /** Serves the body at every path from 127.0.0.1; returns the server's base URL. */
    private String serve(final int code, final String body) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue size to the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
                // The status and exact body length go out before the body, and closing the stream
                // ends the exchange.
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        // The port the system picked is read back to build the base URL.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
