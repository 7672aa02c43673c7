package com.mivorio.dev842139.app1073798;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * The volatile fields are written on the worker thread and read from onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile boolean cancelled;

    private volatile String fromUri;

    private volatile long timestamp;

    /** Local broadcaster */
    LocalBroadcastManager broadcastManager;

    final class ProgressReporter implements DownloadUtils.ProgressListener {

        private String fromUri;

        private Intent originalIntent;

        volatile boolean cancelled;

        private long totalBytes;

        ProgressReporter(String fromUri, Intent originalIntent) {

            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressInterval() {

            // The progress interval is 5% of the total, but never under 2097152 bytes. For
            // example, 100,000,000 bytes gives 5,000,000, while 10,000,000 bytes gives 500,000,
            // which is raised to 2097152.
            return Math.max((int)(totalBytes * .05), 2097152);
        }

        /**
         * @param   bytes Number of bytes downloaded so far.
         * @return  Whether to cancel the download.
         */
        @Override
        public final boolean onProgress(long bytes) {

            // Once cancelled, no more progress is sent, and returning true asks the download to
            // stop.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Include extras from action if any
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                // These puts come after the copied extras so they replace any keys of the same
                // name.
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {

            this.totalBytes = totalBytes;

        }
    }

    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the file while holding a wifi lock.
     * @param   toFile Where to save the file. If this path refers to a directory, the filename will
     *          be determined automatically.
     * @param   overwrite If the target file exists, indicates whether to overwrite it.
     * @return  The file, if successful; null otherwise
     * @throws  IllegalArgumentException Target filename couldn't be determined
     */
    private File downloadFile(
            String fromUri,
            String toFile,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent originalIntent) {

        // Returns null with no broadcast. onHandleIntent already rejects a null URI or path.
        if (fromUri == null || toFile == null)
            return null;

        File file = new File(toFile);

        if (file.isDirectory()) {
            // User gave us a target directory - supply filename, if needed
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // This is thrown before the try block, so no wifi lock is held and no error
                // broadcast is sent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // If target file exists and we've been instructed not to overwrite...simply return it
        if (!overwrite && file.exists())
            return file;

        // Aquire a wifi-lock to ensure no interruption to WIFI
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {

            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (java.lang.UnsupportedOperationException ex) {
                    // If acquire is unsupported, the download continues without the lock.
                    ex.printStackTrace();
                }
            }

            String toPath = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Include extras from action if any
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(intent);

            // A new reporter is made for each download and starts with the service's flag, so a
            // cancel that came before it still stops this download.
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            progressReporter.cancelled = cancelled;

            DownloadUtils.download(
                fromUri,
                file,
                acceptHeader,
                unacceptableMimeTypes,
                progressReporter);

            return file;

        } catch (IOException ex) {
            ex.printStackTrace();
            // Only IOException becomes an error broadcast, and the method then returns null.
            broadcastError(fromUri, ex.getMessage(), originalIntent);
        }
        finally {

            if (wifiLock != null) {
                // The lock may not be held if acquire threw.
                if (wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // A download in progress stops at its next progress callback.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;

        super.onDestroy();
    }

    /**
     * @param   intent Extras:<br/>
     *          {@link #EXTRA_FROM_URI} Filename or URI of file to download.<br/>
     *          {@link #EXTRA_TIMESTAMP} Timestamp to match against future cancel requests.<br/>
     *          {@link #EXTRA_TO_PATH} Save file to this path. If this path refers to a directory,
     *                              the filename will be determined automatically from the
     *                              source URI.<br/>
     *          {@link #EXTRA_ACCEPT_HEADER} "Accept" header value to specify expected MIME
     *                                          type.<br/>
     *          {@link #EXTRA_UNACCEPTABLE_MIME_TYPES} List of unacceptable MIME types. Only a MIME
     *                                          type that isn't in this list will be downloaded.<br/>
     *          {@link #EXTRA_OVERWRITE} If saving to a specific filename, will overwrite any
     *                                  existing file if true.<br/>
     *          Any extras will be retained and returned in broadcasts.<br/>
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel request was acted on in onStartCommand; it has nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A timestamp of 0 means this request takes no part in timestamp matching for cancels.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // With no extra given, an existing target file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URI or path gives an error broadcast, whose URI may be null.
        if (fromUri == null || toPath == null) {

            // Invalid parameters
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);

        } else {

            File toFile = downloadFile(
                    fromUri,
                    toPath,
                    acceptHeader,
                    unacceptableMimeTypes,
                    overwrite,
                    intent);

            // Cancellation is checked first, so a cancelled run reports CANCELLED even if a file
            // was returned.
            if (cancelled) {

                // Broadcast a cancellation
                broadcastCancelled(fromUri, intent);

            } else if (toFile != null) {

                // Broadcast a successful download
                String downloadedFrom = fromUri;
                String absolutePath = toFile.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Include extras from action if any
                if (intent != null)
                    downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent.putExtra(EXTRA_FROM_URI, downloadedFrom);
                downloadedIntent.putExtra(EXTRA_TO_PATH, absolutePath);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handle single command action
        if (intent != null) {

            // This runs on the main thread while onHandleIntent may be busy, so a cancel reaches
            // the download in progress rather than waiting in the queue.
            String action = intent.getAction();
            if (action != null) {

                if (action.equals(ACTION_CANCEL)) {

                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                    // Validate that cancellation applies to the current command
                    boolean applies;
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // Matching applies only when both timestamps are nonzero. A job at 1000 is
                    // cancelled by 1000 or later, but not by 999.
                    if (timestamp != 0 && this.timestamp != 0)
                        applies = timestamp >= this.timestamp;
                    else
                        applies = true;

                    // A null URI cancels whatever is running. An empty URI never matches.
                    // Otherwise the URI must equal the current one and the timestamp must apply.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && applies))
                    {
                        // Cancel
                        cancelled = true;
                        if (progressReporter != null)
                            progressReporter.cancelled = true;

                        // The broadcast names the current job's URI and carries the cancel
                        // intent's extras.
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancel requests included, is still passed on to IntentService, whose
        // onHandleIntent skips cancel requests.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends CANCELLED with the originating intent's extras and the given URI.
     */
    private void broadcastCancelled(final String fromUri, Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Include extras from action if any
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with the originating intent's extras, the given URI and the message.
     */
    private void broadcastError(final String fromUri, final String message, Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Include extras from action if any
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /** Cancel an existing download. */
    public static final String ACTION_CANCEL = "com.mivorio.dev842139.app1073798.FileDownloader.action.CANCEL";

    // Broadcasted actions

    /** Broadcast action indicating progress on downloading content. */
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev842139.app1073798.FileDownloader.broadcast.PROGRESS";

    /** Broadcast action indicating the process of downloading content has started. */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app1073798.FileDownloader.broadcast.DOWNLOADING";

    /** Broadcast action indicating that content was successfully downloaded. */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app1073798.FileDownloader.broadcast.DOWNLOADED";

    /** Broadcast action indicating that a download was cancelled. */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app1073798.FileDownloader.broadcast.CANCELLED";

    /** Broadcast action indicating an error was encountered. */
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1073798.FileDownloader.broadcast.ERROR";

    /** Filename or URI of file to download */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev842139.app1073798.extra.FROM_URI";

    /** Identifier of job to match against cancel requests. */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev842139.app1073798.extra.TIMESTAMP";

    /** Save file to this path. If this path refers to a directory, the filename
     *  will be determined automatically from the source URI. */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev842139.app1073798.extra.TO_PATH";

    /** Accept header value. */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev842139.app1073798.extra.ACCEPT_HEADER";

    /** Number of bytes currently downloaded */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev842139.app1073798.extra.PROGRESS_BYTES";

    /** Total number of bytes to download */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev842139.app1073798.extra.TOTAL_BYTES";

    /** Human-readable error message to display. */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app1073798.extra.ERROR_MESSAGE";

    /** List of unacceptable MIME types. */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app1073798.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Indicates that if target file exists, it should be overwritten. This flag is "true"
     * by default.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev842139.app1073798.extra.OVERWRITE";
}
