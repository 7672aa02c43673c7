package com.mivorio.dev842139.app1073798;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's title and bitrate tags. An asset the retriever cannot read gives
 * AudioLoadResult.empty(). The asset's descriptor is closed when done.
 */
class AssetMetadataLoader extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataLoader(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected AudioLoadResult doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return AudioLoadResult.empty();
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
