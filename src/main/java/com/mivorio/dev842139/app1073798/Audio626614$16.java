package com.mivorio.dev842139.app1073798;

/**
 * Passes a loaded result to outer through showTrackInfo.
 */
final class Audio626614$16 implements LiveStreamMetadataTask.ItemCallback {
    final Audio626618 outer;
    final AudioItem item;

    Audio626614$16(Audio626618 audio626614, AudioItem audioitem) {
        outer = audio626614;
        item = audioitem;
    }

    @Override
    public final void onLoaded(AudioLoadResult audioloadresult) {
        outer.showTrackInfo(item, audioloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 record the url; other codes are ignored.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
