package com.mivorio.dev842139.app1073798;

final class Audio626614$17 implements TrackInfoCallback {
    final Audio626618 outer;
    final AudioItem item;

    Audio626614$17(Audio626618 audio626614, AudioItem audioitem) {
        outer = audio626614;
        item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and year
     * so values from an earlier track do not remain.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        // Set before showDialog(2) so the dialog is built with the flag already true.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
