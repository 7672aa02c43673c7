package com.mivorio.dev842139.app1073798;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's title and bitrate tags from its URL. A file the retriever cannot read
 * (or reach) gives AudioLoadResult.empty().
 */
class RemoteMetadataLoader extends MetadataTask<String> {

    RemoteMetadataLoader(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected AudioLoadResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return AudioLoadResult.empty();
        } finally {
            release(retriever);
        }
    }
}
