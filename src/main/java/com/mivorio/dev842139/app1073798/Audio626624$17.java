package com.mivorio.dev842139.app1073798;

final class Audio626624$17 implements TrackInfoCallback {
    final /* synthetic */ Audio626618 owner;
    final /* synthetic */ AudioItem val$item;

    Audio626624$17(Audio626618 owner, AudioItem audioItem) {
        this.owner = owner;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year are blanked so values from an earlier item
        // are not shown.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.updateTrackInfoViews();
        // The flag is set before showDialog so that dialog 2 is built in the track info state.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
