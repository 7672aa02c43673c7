package com.mivorio.dev842139.app1073798;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup that runs off the main thread. The screens keep the running task so they
 * can cancel it; a cancelled task delivers nothing. The result reaches the listener on the main
 * thread.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, AudioLoadResult> {

    private final MetadataListener listener;

    MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(AudioLoadResult result) {
        if (listener != null) {
            listener.onMetadataResult(result);
        }
    }

    /**
     * Reads a track's own tags from a retriever whose data source is set: the title becomes the
     * description, and the bitrate in bits/s is given in kbps (128000 gives 128).
     */
    static AudioLoadResult readTags(MediaMetadataRetriever retriever) {
        AudioLoadResult result = new AudioLoadResult(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            try {
                result.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                // No usable bitrate: it stays 0.
            }
        }
        return result;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing more can be done while cleaning up.
        }
    }
}
