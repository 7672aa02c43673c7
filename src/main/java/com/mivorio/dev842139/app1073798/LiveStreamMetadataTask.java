package com.mivorio.dev842139.app1073798;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's status on the SHOUTcast v1 page "7.html" at the stream's host and
 * port. Its body holds CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE; the song title is everything after the sixth comma, so it may hold commas.
 * Example: stream "http://host:8000/;stream" reads "http://host:8000/7.html", and the body
 * "3,1,10,100,5,128,Band - Song, Live" gives 3 current, 5 unique, 10 peak and 100 max listeners,
 * online, 128 kbps and the description "Band - Song, Live".
 * With a MetadataListener a failed lookup delivers null.
 */
class LiveStreamMetadataTask extends MetadataTask<String> {

    /**
     * Receives the lookup for one item. A failure is reported with onError (-1: the server could
     * not be reached; -3: its page is not a status page), then onLoaded(AudioLoadResult.empty())
     * follows so the dialog still opens.
     */
    interface ItemCallback {

        void onLoaded(AudioLoadResult result);

        void onError(String url, int code);
    }

    private static final int ERROR_UNREACHABLE = -1;
    private static final int ERROR_NOT_STATUS_PAGE = -3;

    // SHOUTcast v1 serves the status page, rather than the stream, only to a browser's agent.
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
    private static final int TIMEOUT_MILLIS = 15000;
    // A status page is one short line; a longer answer is not one.
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ItemCallback callback;
    private String url;
    private int errorCode;

    LiveStreamMetadataTask(MetadataListener listener) {
        super(listener);
        callback = null;
    }

    LiveStreamMetadataTask(ItemCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected AudioLoadResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
        AudioLoadResult result = parse(page);
        if (result == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(AudioLoadResult result) {
        if (callback == null) {
            super.onPostExecute(result);
        } else if (result != null) {
            callback.onLoaded(result);
        } else {
            callback.onError(url, errorCode);
            callback.onLoaded(AudioLoadResult.empty());
        }
    }

    /**
     * Returns the page's text, or null when the server answers with an error status or a page
     * too long to be a status page.
     */
    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    if (out.size() > MAX_PAGE_BYTES) {
                        return null;
                    }
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads a status page, or returns null when the page is not in that format.
     */
    static AudioLoadResult parse(String page) {
        if (page == null) {
            return null;
        }
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        AudioLoadResult result = new AudioLoadResult(fields[6].trim());
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.onlineStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }
}
