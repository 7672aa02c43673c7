package com.mivorio.dev842139.app1073798;

final class Audio626624$18 implements Runnable {
    final /* synthetic */ Audio626618 owner;
    final /* synthetic */ AudioItem val$item;

    Audio626624$18(Audio626618 owner, AudioItem audioItem) {
        this.owner = owner;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.prepareTrackInfoDialog();
        // No lookup result is used here: album, artist, year and shoutcast are blanked, and only
        // title and description come from the item.
        this.owner.trackInfoTitle = this.val$item.title;
        Audio626618 target = this.owner;
        String empty = "";
        this.owner.trackInfoAlbum = empty;
        target.trackInfoArtist = empty;
        target = this.owner;
        empty = "";
        this.owner.trackInfoYear = empty;
        target.trackInfoShoutcast = empty;
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
