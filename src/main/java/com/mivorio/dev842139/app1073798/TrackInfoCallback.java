package com.mivorio.dev842139.app1073798;

/**
 * Receives a track's info; the argument may be null when nothing is known.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
