package com.mivorio.dev842139.app1073798;

/**
 * Receives the result of a MetadataTask on the main thread. The result is null when a live-stream
 * lookup failed.
 */
interface MetadataListener {

    void onMetadataResult(AudioLoadResult result);
}
