package com.mivorio.dev842139.app1073798;

final class Audio626614$18 implements Runnable {
    final Audio626614 outer;
    final AudioItem item;

    Audio626614$18(Audio626614 audio626614, AudioItem audioitem) {
        outer = audio626614;
        item = audioitem;
    }

    /**
     * Shows the track dialog with only title and description, leaving every other field blank.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio626614.access$5300(outer);
        // Here access$5500 runs before the fields are filled, the reverse of Audio626614$17.
        Audio626614.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio626614.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
