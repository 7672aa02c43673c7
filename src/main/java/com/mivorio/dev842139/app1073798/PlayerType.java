package com.mivorio.dev842139.app1073798;

/**
 * How a track is played, named after the track types of the *_track_types arrays: an asset under
 * the playlist folder, a remote file that can be downloaded, a live stream, or a podcast feed.
 */
public enum PlayerType {
    ASSET, FILE, STREAM, PODCAST;

    public boolean isStream() {
        return this == STREAM;
    }

    /**
     * Maps a track type name such as "stream" to its type; an unknown name is an asset.
     */
    static PlayerType fromTypeName(String typeName) {
        for (PlayerType type : values()) {
            if (type.name().equalsIgnoreCase(typeName)) {
                return type;
            }
        }
        return ASSET;
    }
}
