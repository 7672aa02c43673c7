package com.mivorio.dev842139.app1073798;

final class Audio626614$18 implements Runnable {
    final Audio626618 outer;
    final AudioItem item;

    Audio626614$18(Audio626618 audio626614, AudioItem audioitem) {
        outer = audio626614;
        item = audioitem;
    }

    /**
     * Shows the track dialog with only title and description, leaving every other field blank.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled, unlike Audio626614$17.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
