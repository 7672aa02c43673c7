package com.mivorio.dev842139.app1073798;

/**
 * Artist, album and year of a track, as shown in the track info dialog.
 */
class TrackInfo {

    String artist;
    String album;
    String year;
}
