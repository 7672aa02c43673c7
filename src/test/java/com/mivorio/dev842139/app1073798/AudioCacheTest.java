/*
 * Tests of AudioCacheService and FileDownloader, driven by intents that AndroidHost delivers,
 * against a local HttpServer with three paths: a small audio file, an HTML page under an .mp3
 * name, and a large file sent in two parts held apart by a latch. setUp clears the registered
 * cache map and the LocalBroadcastManager singleton, so each test starts with fresh static state.
 * await polls the main looper until a condition holds, for work done on other threads. The screen
 * tests build Audio626618, find its row at adapter position 2, and pick entries from the
 * AlertDialog that a long-press opens.
 */
package com.mivorio.dev842139.app1073798;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache through AudioCacheService's intents, its cache files and Audio626618's row
 * context menu, against files served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the action and extra names; cache actions are P + "AudioCache.action." + name,
     * e.g. P + "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.mivorio.dev842139.app1073798.";
    /**
     * Filled by the static block below so that a byte-for-byte comparison catches a shifted or
     * cut-off copy.
     */
    private static final byte[] AUDIO = new byte[40000];
    /**
     * 3 << 20 = 3,145,728 bytes; send writes the first 1,048,576 at once and holds back the other
     * 2,097,152 until release.
     */
    private static final int LARGE = 3 << 20;

    static {
        // (byte) i wraps every 256 values, e.g. i = 300 stores 44, so the pattern repeats through
        // the whole array.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** The large file is sent in two parts: the second waits for release. */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Counted down by the cancel test or by tearDown; send waits at most 20 seconds on it and then
     * writes the rest anyway, since the await result is ignored.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A new server per test, started in setUp and stopped in tearDown.
     */
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a large send blocked on release
        // does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // firstPart equals the length, so the split condition in send is false and the
                // whole body goes out in one write.
                send(exchange, "audio/mpeg", AUDIO, AUDIO.length);
            }
        });
        server.createContext("/page.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // An HTML body with a text/html type under an .mp3 path;
                // htmlAnswerEndsInErrorWithNoFileKept expects this to end as ERROR. firstPart 0
                // means one write.
                send(exchange, "text/html; charset=utf-8", "<html>Not found</html>".getBytes("UTF-8"), 0);
            }
        });
        server.createContext("/large.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // An all-zero body of LARGE bytes whose first 1 MiB is sent before the wait.
                send(exchange, "audio/mpeg", new byte[LARGE], 1 << 20);
            }
        });
        server.start();
        // As in a new process: no cache map registered, no receivers of earlier tests' services.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void tearDown() {
        // Counting down first lets a handler blocked in send finish or fail before stop(0) closes
        // the server without a grace period.
        release.countDown();
        server.stop(0);
    }

    /** Sends the body; after the first part bytes, the rest waits for release. */
    private void send(HttpExchange exchange, String type, byte[] body, int firstPart) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Declares a fixed length of body.length, so a client that gets only the first part sees a
        // short body rather than a finished one.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Splits only when 0 < firstPart < length; for large.mp3 that is 1,048,576 <
            // 3,145,728.
            if (firstPart > 0 && firstPart < body.length) {
                out.write(body, 0, firstPart);
                // The flush puts the first part on the wire before firstPartSent tells the test it
                // has been sent.
                out.flush();
                firstPartSent.countDown();
                release.await(20, TimeUnit.SECONDS);
                out.write(body, firstPart, body.length - firstPart);
            } else {
                out.write(body);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away (a cancelled download).
        }
    }

    /**
     * The port comes from the running server, so it is only valid between setUp and tearDown.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * uri may be null, as for the START actions that only create the service; the extra is then
     * put with a null value.
     */
    private Intent cacheAction(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /** Lets the main looper run until done holds, for work on other threads (AsyncTask, downloads). */
    private static void await(Callable<Boolean> done) throws Exception {
        // A 20-second deadline; each round sleeps 5 ms so other threads can move on, then idles
        // the main looper so work they posted runs before done is checked again.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void awaitStatus(final AudioCacheService cache, final String uri, final CacheItem.CacheItemStatus status)
            throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The item is read afresh on each poll, since the status is set elsewhere while
                // the test waits.
                return cache.getCacheItem(uri).status == status;
            }
        });
    }

    @Test
    public void downloadIntentFetchesFileAndDeleteIntentRemovesIt() throws Exception {
        final List<Intent> downloaded = new ArrayList<>();
        // Both the action and Intent.CATEGORY_DEFAULT are set, so broadcasts carrying that
        // category still match: each category of an intent must be listed in the filter.
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloaded.add(intent);
            }
        }, filter);
        AndroidHost host = new AndroidHost();
        final String uri = url("/track.mp3");
        // startService only records the intent; host.run() creates the service and hands it the
        // intent.
        app.startService(cacheAction("DOWNLOAD", uri));
        host.run();

        final AudioCacheService cache = host.get(AudioCacheService.class);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        assertTrue(cache.isCached(uri));
        File file = new File(cache.getFilePath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // Exactly one DOWNLOADED broadcast, carrying the source uri and the path the file was
        // written to.
        assertEquals(1, downloaded.size());
        assertEquals(uri, downloaded.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getPath(), downloaded.get(0).getStringExtra(P + "extra.TO_PATH"));

        app.startService(cacheAction("DELETE", uri));
        host.run();
        // Polled rather than read right after run(), as the test does not assume the delete is
        // finished when run() returns.
        awaitStatus(cache, uri, CacheItem.CacheItemStatus.READY);
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(uri).pinned);
    }

    /**
     * A downloaded file asked for again is reported with no download notification left up; a
     * delete still running when the cache service is destroyed finishes without it.
     */
    @Test
    public void laterRequestsForADownloadedFile() {
        AndroidHost host = new AndroidHost();
        String uri = url("/track.mp3");
        app.startService(cacheAction("DOWNLOAD", uri));
        host.run();
        // The same uri requested again after it is already downloaded.
        app.startService(cacheAction("DOWNLOAD", uri));
        host.run();
        AudioCacheService cache = host.get(AudioCacheService.class);
        assertTrue(shadowOf(cache).isForegroundStopped());

        File file = new File(cache.getFilePath(uri));
        // With this executor any AsyncTask started from here runs its background part on the
        // calling thread, so the delete has done its work before onDestroy is called.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache.deleteCachedFile(uri);
        // Destroys the service right after the delete request; idling the main looper then runs
        // whatever the delete posted back.
        cache.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
    }

    /**
     * Requests FileDownloader has no job for: a cancel of another file is dropped, a download
     * without extras and a cancel without extras are each answered once.
     */
    @Test
    public void downloaderAnswersRequestsWithoutAJob() {
        final List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_ERROR);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last '.', e.g. FileDownloader.BROADCAST_ERROR becomes
                // "ERROR", assuming both action names end that way.
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        AndroidHost host = new AndroidHost();
        // A cancel for a uri the downloader has no job for; the expected list shows it gets no
        // answer.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url("/track.mp3")));
        host.run();
        // An intent with neither action nor extras, answered with ERROR.
        app.startService(new Intent(app, FileDownloader.class));
        host.run();
        // A cancel without the uri extra, answered with CANCELLED.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
        host.run();
        assertEquals(Arrays.asList("ERROR", "CANCELLED"), answers);
    }

    @Test
    public void htmlAnswerEndsInErrorWithNoFileKept() {
        AndroidHost host = new AndroidHost();
        String uri = url("/page.mp3");
        app.startService(cacheAction("DOWNLOAD", uri));
        host.run();

        AudioCacheService cache = host.get(AudioCacheService.class);
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getCacheItem(uri).status);
        assertFalse(cache.isCached(uri));
        // list() returns null when the cache directory does not exist, which counts as no files
        // left.
        String[] left = new File(cache.getCacheDirectory()).list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    /**
     * A finished download saves the open cache file; the next process loads it back.
     */
    @Test
    public void cacheFileSavedAfterDownloadLoadsBackWithItsItems() {
        AndroidHost host = new AndroidHost();
        // START with a null uri creates the service so openCacheFile can be called on it before
        // any download.
        app.startService(cacheAction("START", null));
        host.run();
        host.get(AudioCacheService.class).openCacheFile("audio_cache.dat");
        String uri = url("/track.mp3");
        app.startService(cacheAction("DOWNLOAD", uri));
        host.run();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // Clears the registration as a new process would have it; the new AndroidHost below has an
        // empty service map, so it creates a new AudioCacheService.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AndroidHost next = new AndroidHost();
        app.startService(cacheAction("START", null));
        next.run();
        AudioCacheService cache = next.get(AudioCacheService.class);
        cache.openCacheFile("audio_cache.dat");
        // Runs again so that what openCacheFile started or posted is done before the asserts.
        next.run();
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        assertTrue(cache.isCached(uri));
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(uri));
    }

    /**
     * Audio626618, once connected to the cache service, opens the shared file and merges its own
     * old cache file into it.
     */
    @Test
    public void screenMergesItsOldCacheFileAndDeletesIt() throws Exception {
        // This address is never served; the item exists only in the old cache file written below.
        String uri = "http://127.0.0.1/old.mp3";
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setFilePath(uri, "old.mp3");
        old.setDownloaded(uri, true);
        old.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
        // Written under the screen's own file name, the one the screen is expected to merge and
        // delete.
        AudioCacheSaver.write(app, "Audio626618_cache.dat", old);

        AndroidHost host = new AndroidHost().audioServices();
        // setup() takes the activity through create, start and resume, which is when it binds the
        // services registered by audioServices().
        Robolectric.buildActivity(Audio626618.class).setup();
        host.run();
        final File oldFile = app.getFileStreamPath("Audio626618_cache.dat");
        // The merge is done when the old file is gone; the loop fails with "timed out" after 20
        // seconds.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !oldFile.exists();
            }
        });
        CacheItem merged = host.get(AudioCacheService.class).getCacheItem(uri);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, merged.status);
        assertTrue(merged.pinned);
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").hasItem(uri));
        // The old file's map must not stay registered after the merge.
        assertNull(AudioCacheService.getCacheMap("Audio626618_cache.dat"));
    }

    /** Audio626618's live stream entry is read as a second remote file, so two of its rows download. */
    @Implements(Resources.class)
    public static class TwoFilesResources extends ShadowResources {
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // Calls the real getStringArray through the reflector; a shadow method calling
            // real.getStringArray directly would land in this shadow again.
            String[] values = reflector(PlaylistManagerTest.ResourcesReflector.class, real).getStringArray(id);
            // Index 3 of the track types is overridden to "file", so the screen treats that row as
            // a remote file too.
            if (id == R.array.Audio626618_track_types) {
                values[3] = "file";
            }
            return values;
        }
    }

    /**
     * Done when: on a cold start Audio626618 shows the download states of the loaded cache file
     * once it has reconciled them with the cache folder: a row whose file is gone offers Download.
     */
    @Test
    @Config(qualifiers = "h900dp", shadows = TwoFilesResources.class)
    public void coldStartShowsLoadedDownloadsAndDropsAVanishedFile() throws Exception {
        // With the h900dp qualifier the screen is tall enough that rows 2 and 3 are laid out and
        // have view holders for the lookups below.
        final String[] files = app.getResources().getStringArray(R.array.Audio626618_track_files);
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // Rows 2 and 3 saved as downloaded to track2.mp3 and track3.mp3; only track3.mp3 is
        // written below, so row 2's file is missing.
        for (int row = 2; row < 4; row++) {
            saved.setFilePath(files[row], "track" + row + ".mp3");
            saved.setDownloaded(files[row], true);
            saved.setStatus(files[row], CacheItem.CacheItemStatus.DOWNLOADED);
        }
        AudioCacheSaver.write(app, "audio_cache.dat", saved);
        File folder = new File(app.getCacheDir(), "audio");
        folder.mkdirs();
        Files.write(new File(folder, "track3.mp3").toPath(), AUDIO);

        AndroidHost host = new AndroidHost().audioServices();
        Audio626618 screen = Robolectric.buildActivity(Audio626618.class).setup().get();
        host.run();
        final AudioCacheService cache = host.get(AudioCacheService.class);
        // Reconciliation is taken as done once the vanished row's item exists and is no longer
        // pinned.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.hasItem(files[2]) && !cache.getCacheItem(files[2]).pinned;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Row 3, whose file exists, keeps the downloaded status.
        TextView present = (TextView) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.row_status);
        assertEquals(screen.getString(R.string.row_status_downloaded), present.getText().toString());
        // Row 2's status line is hidden and its menu offers Download, not Delete.
        assertEquals("", rowStatus(screen));
        List<String> titles = rowMenu(screen, 0);
        assertTrue(titles.contains(screen.getString(R.string.menu_download)));
        assertFalse(titles.contains(screen.getString(R.string.menu_delete_download)));
    }

    /**
     * Audio626618's row of the remote file: Download, then Cancel while it downloads, then
     * Download again and Delete, each chosen from the row's context menu. The screen shows the
     * playlist its manager loads from Audio626618_playlist.json (the load its download-and-play
     * entry asks for); that file holds the screen's own tracks with the remote file on 127.0.0.1.
     */
    @Test
    public void rowContextMenuDownloadsCancelsAndDeletes() throws Exception {
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Audio626618_track_files);
        String uri = url("/large.mp3");
        // Row 2 now points at the large file; the resulting playlist is saved to the file the load
        // intent names.
        files[2] = uri;
        Playlist saved = new Playlist.PlaylistBuilder(Audio626618.class.getName(), "Audio626618/playlist_2")
                .addTracks(files, res.getStringArray(R.array.Audio626618_track_titles),
                        res.getStringArray(R.array.Audio626618_track_descriptions),
                        res.getStringArray(R.array.Audio626618_track_types))
                .build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio626618_playlist.json");

        AndroidHost host = new AndroidHost().audioServices();
        Audio626618 screen = Robolectric.buildActivity(Audio626618.class).setup().get();
        host.run();
        // The screen shows this playlist only after its manager handles the load intent, delivered
        // by the next run().
        screen.startService(Audio626618_PlaylistManager.createLoadIntent(screen, "Audio626618_playlist.json"));
        host.run();
        AudioCacheService cache = host.get(AudioCacheService.class);
        // Before any download the row's status line is hidden.
        assertEquals("", rowStatus(screen));

        // Download: the file is fetched until the server holds back the rest. host.run() would
        // wait for the downloader's whole job, so its intents are handed to it here.
        rowMenu(screen, R.string.menu_download);
        // Taken off Robolectric's started-service list so that host.run() never sees this intent.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // A FileDownloader built outside the host, so the test controls when its worker looper is
        // idled.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(download, 0, 1);
        // The server has sent the first 1 MiB, so the download is under way and stalled on the
        // held-back rest.
        assertTrue(firstPartSent.await(20, TimeUnit.SECONDS));
        awaitStatus(cache, uri, CacheItem.CacheItemStatus.DOWNLOADING);
        assertEquals(res.getString(R.string.row_status_downloading), rowStatus(screen));

        // Cancel while it downloads.
        assertFalse(rowMenu(screen, R.string.menu_cancel_download).contains(screen.getString(R.string.menu_download)));
        // The cancel is handed to the same downloader with start id 2, while the first job is
        // still running.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the server lets the blocked read go on, so the job can end and the worker
        // looper can go idle.
        release.countDown();
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        // The downloader must have stopped itself; onDestroy is then called by hand, as the host
        // does for IntentServices it runs.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        downloader.onDestroy();
        // Delivers what the cancel started and runs what it posted, so the cache records CANCELLED
        // and the partial file is gone.
        host.run();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getCacheItem(uri).status);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertEquals("", rowStatus(screen));

        // Download again, to the end this time.
        rowMenu(screen, R.string.menu_download);
        // release is already counted down, so this time the whole 3 MiB is sent without a pause.
        host.run();
        File file = new File(cache.getFilePath(uri));
        assertEquals(LARGE, file.length());
        assertEquals(res.getString(R.string.row_status_downloaded), rowStatus(screen));

        // Delete.
        rowMenu(screen, R.string.menu_delete_download);
        host.run();
        // Polled as in the first test; the row then hides its status line and offers Download
        // again.
        awaitStatus(cache, uri, CacheItem.CacheItemStatus.READY);
        assertFalse(file.exists());
        assertEquals("", rowStatus(screen));
        List<String> titles = rowMenu(screen, 0);
        assertTrue(titles.contains(screen.getString(R.string.menu_download)));
        assertFalse(titles.contains(screen.getString(R.string.menu_delete_download)));
    }

    /**
     * Adapter position 2 is the remote file's row in the playlists these tests use.
     */
    private static View row(Audio626618 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(2).itemView;
    }

    /** The row's status line as shown; "" when hidden. */
    private static String rowStatus(Audio626618 screen) {
        TextView status = (TextView) row(screen).findViewById(R.id.row_status);
        // A status line that is not VISIBLE (invisible or gone) reads as "".
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    /**
     * Long-presses the remote file's row and picks the entry titled choice (none for 0); returns
     * the titles the menu held.
     */
    private static List<String> rowMenu(Audio626618 screen, int choice) {
        // performLongClick returns false when no listener handles it, which fails the test here.
        assertTrue(row(screen).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The row's menu is expected to be the most recent dialog shown.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        List<String> titles = new ArrayList<>();
        int chosen = -1;
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            MenuItem entry = (MenuItem) entries.getAdapter().getItem(i);
            // Every entry must carry item id 2.
            assertEquals(2, entry.getItemId());
            titles.add(entry.getTitle().toString());
            // Entries are matched by their title, as resolved from the string resource in choice.
            if (choice != 0 && screen.getString(choice).equals(titles.get(i))) {
                chosen = i;
            }
        }
        if (choice != 0) {
            // Fails with the titles listed when no entry matches the choice.
            assertTrue(titles + " lacks " + screen.getString(choice), chosen >= 0);
            shadowOf(entries).performItemClick(chosen);
        } else {
            // With choice 0 nothing is picked; the menu is closed and only its titles are
            // returned.
            menu.dismiss();
        }
        // Runs what the click posted before the caller checks the results.
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }
}
