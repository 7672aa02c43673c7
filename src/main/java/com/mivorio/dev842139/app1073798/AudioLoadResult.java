package com.mivorio.dev842139.app1073798;

/**
 * What a metadata lookup found: for a live stream the server's status (onlineStatus 0 = offline),
 * its listener counts and bitrate (kbps), with the current song title as the description; for a
 * file its title tag and bitrate. empty() is the one shared "nothing found" result, compared by
 * identity.
 */
class AudioLoadResult {

    private static final AudioLoadResult EMPTY = new AudioLoadResult("");

    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String description;

    AudioLoadResult(String description) {
        this.description = description != null ? description : "";
    }

    static AudioLoadResult empty() {
        return EMPTY;
    }

    /**
     * The song or track title; never null, empty when unknown.
     */
    String getDescription() {
        return description;
    }
}
