/*
 * Resets the track info to just the item's title and description, with the other fields empty,
 * then shows dialog 2.
 */
package com.mivorio.dev842139.app1073798;

final class TrackInfoResetRunnable implements Runnable {

	final Audio626618 audio;
	final AudioItem item;

	TrackInfoResetRunnable(Audio626618 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Here the dialog is prepared before the fields are set; TrackInfoCallbackHandler prepares
		// it after.
		audio.prepareTrackInfoDialog();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;
		
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}
