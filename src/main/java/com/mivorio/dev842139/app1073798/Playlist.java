package com.mivorio.dev842139.app1073798;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor (the current index) and the repeat and shuffle modes
 * that decide which track follows. Built by PlaylistBuilder, saved and read back by
 * PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the cursor moves on: the user asked for it, or the current track finished. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    /** The builder's key, such as "Audio626618/playlist_2". */
    public String name;
    /** The asset sub-folder: the part of the name before the first '/'. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Playlist metadata, carried over by EXPAND and kept by save and load. */
    public String options, properties, settings, extras;

    private final List<AudioItem> items;
    /** The shuffled play order: order[p] is the track index played at position p. */
    private final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;

    private Playlist(String id, String name, List<AudioItem> items, RepeatMode repeatMode, ShuffleMode shuffleMode) {
        this.id = id;
        this.name = name;
        this.folder = (name == null ? "" : name.split("/", 2)[0]);
        this.items = items;
        if (repeatMode != null) {
            this.repeatMode = repeatMode;
        }
        if (shuffleMode != null) {
            this.shuffleMode = shuffleMode;
        }
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // A shuffle order is always at hand, so switching the mode to SHUFFLE needs no new call.
        shuffle();
    }

    /**
     * True when one of the entries of the resource arrays is a podcast feed, which EXPAND turns
     * into its episodes.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PlayerType.fromTypeName(types[i]) == PlayerType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen merges a new playlist into the one the service plays; there is
     * nothing to prepare.
     */
    public static void beginMerge() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist (same id and name), whether or not it is the same instance.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    /**
     * This object, or a playlist with the same id, name and tracks in the same order.
     */
    public boolean matches(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist) || !isSameAs((Playlist) o) || ((Playlist) o).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(((Playlist) o).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Both playlists play their tracks in the same order. */
    public boolean sharesOrderWith(Playlist other) {
        return other != null && playOrder().equals(other.playOrder());
    }

    /**
     * A new random play order. The current track goes first, so the rest all follow it.
     */
    public void shuffle() {
        Collections.shuffle(order);
        pick(currentIndex);
    }

    /**
     * Makes the track the user picked current. It goes first in the play order, so the rest all
     * follow it; an invalid index changes nothing.
     */
    public void pick(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
            order.remove(Integer.valueOf(index));
            order.add(0, index);
        }
    }

    /**
     * Moves to the next track in play order and returns its index. A finished track repeats
     * with ONE_TRACK; past the last track the cursor wraps only with ALL_TRACKS, otherwise -1 is
     * returned and the current index stays.
     */
    public int advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || playOrder.isEmpty()) {
                return -1;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. Before the first track
     * it wraps to the last only with ALL_TRACKS, otherwise it stays at the first.
     */
    public int previous() {
        List<Integer> playOrder = playOrder();
        if (playOrder.isEmpty()) {
            return currentIndex;
        }
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) ? playOrder.size() - 1 : 0;
        }
        currentIndex = playOrder.get(position);
        return currentIndex;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequential = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Builds a playlist from the resource arrays (withTracks) or, on the playlist manager's worker
     * thread, from string arrays whose podcast entries are expanded into their episodes
     * (addTracks). cancel() may be called from the main thread while that runs.
     */
    public static class PlaylistBuilder {
        /** Becomes the playlist's name. */
        public String key;
        public String id;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String options, properties, settings, extras;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.key = name;
        }

        /**
         * Adds one track per entry of the four parallel arrays, typed by its track type name.
         */
        public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descs = res.getStringArray(descRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descs, i), PlayerType.fromTypeName(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds the entries of the four parallel arrays; each podcast entry is replaced by one
         * downloadable track per episode of its RSS feed. Blocks on the network, so it runs on a
         * worker thread. A feed that cannot be fetched or parsed fails the build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            if (!setState(PlaylistLoader.State.RUNNING)) {
                return this;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                PlayerType type = PlayerType.fromTypeName(entry(types, i));
                if (type == PlayerType.PODCAST) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException ex) {
                        ex.printStackTrace();
                        setState(PlaylistLoader.State.FAILED);
                        return this;
                    }
                } else {
                    tracks.add(new AudioItem(files[i], entry(titles, i), entry(descs, i), type));
                }
            }
            return this;
        }

        /** The playlist, or null when the build was cancelled or a feed could not be read. */
        public Playlist build() {
            if (isCancelled() || state == PlaylistLoader.State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(id, key, new ArrayList<AudioItem>(tracks), repeatMode, shuffleMode);
            playlist.options = options;
            playlist.properties = properties;
            playlist.settings = settings;
            playlist.extras = extras;
            setState(PlaylistLoader.State.DONE);
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        /** Moves to the new state unless cancelled; false when cancelled. */
        private synchronized boolean setState(PlaylistLoader.State newState) {
            if (state == PlaylistLoader.State.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        private static String entry(String[] values, int i) {
            return (values != null && i < values.length) ? values[i] : "";
        }

        /**
         * Reads an RSS 2.0 feed: each item with an enclosure becomes a downloadable track with
         * the item's title and description.
         */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("Feed " + feedUrl + " answered " + code);
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    // A page that is not an RSS document (an HTML error page) is not a feed.
                    parser.nextTag();
                    parser.require(XmlPullParser.START_TAG, null, "rss");
                    boolean inItem = false;
                    String title = "", description = "", enclosure = null;
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                        // Only plain RSS elements count; namespaced ones (itunes:title) are skipped.
                        String tag = "".equals(parser.getNamespace()) ? parser.getName() : null;
                        if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                            inItem = true;
                            title = "";
                            description = "";
                            enclosure = null;
                        } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                            title = parser.nextText().trim();
                        } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                            description = parser.nextText().trim();
                        } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                            inItem = false;
                            if (!TextUtils.isEmpty(enclosure)) {
                                tracks.add(new AudioItem(enclosure, title, description, PlayerType.FILE));
                            }
                        }
                    }
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON to the app's files folder, with the time it was saved, and reads
     * it back. The state may be set to CANCELLED from the main thread while open runs.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the opened file was saved, in System.currentTimeMillis() time. */
        public long savedTimeMillis;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the saved playlist. FileNotFoundException when the file does not exist; any other
         * read or format error is an IOException.
         */
        public void open(Context context, String filename) throws IOException {
            if (!moveTo(State.RUNNING)) {
                return;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray jsonTracks = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int i = 0; i < jsonTracks.length() && !isCancelled(); i++) {
                    JSONObject t = jsonTracks.getJSONObject(i);
                    AudioItem item = new AudioItem(text(t, "uri"), text(t, "title"), text(t, "description"),
                            PlayerType.valueOf(t.getString("playerType")));
                    item.artist = text(t, "artist");
                    item.album = text(t, "album");
                    item.year = text(t, "year");
                    tracks.add(item);
                }
                Playlist loaded = new Playlist(text(json, "id"), text(json, "name"), tracks,
                        RepeatMode.valueOf(json.getString("repeatMode")), ShuffleMode.valueOf(json.getString("shuffleMode")));
                if (!json.isNull("folder")) {
                    loaded.folder = json.getString("folder");
                }
                loaded.options = text(json, "options");
                loaded.properties = text(json, "properties");
                loaded.settings = text(json, "settings");
                loaded.extras = text(json, "extras");
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = loaded;
                moveTo(State.DONE);
            } catch (JSONException | IllegalArgumentException ex) {
                moveTo(State.FAILED);
                throw new IOException("Unreadable playlist " + filename, ex);
            } catch (IOException ex) {
                moveTo(State.FAILED);
                throw ex;
            }
        }

        /** The playlist opened or given to the constructor. */
        public Playlist read(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its saved time. A save is not cancelled.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray jsonTracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    jsonTracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("playerType", item.playerType.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                savedTimeMillis = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("savedTimeMillis", savedTimeMillis)
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("options", playlist.options).put("properties", playlist.properties)
                        .put("settings", playlist.settings).put("extras", playlist.extras)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", jsonTracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException ex) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + filename, ex);
            } catch (IOException ex) {
                state = State.FAILED;
                throw ex;
            }
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /** Moves to the new state unless cancelled; false when cancelled. */
        private boolean moveTo(State newState) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        /** A string field; null when absent or JSON null. */
        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
