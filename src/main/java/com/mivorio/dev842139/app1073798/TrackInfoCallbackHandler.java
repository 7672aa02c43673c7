/*
 * Fills the track info fields of an Audio626618 from a TrackInfo and from the item's own title and
 * description, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev842139.app1073798;

final class TrackInfoCallbackHandler implements TrackInfoCallback {

	final Audio626618 audio;
	final AudioItem item;

	TrackInfoCallbackHandler(Audio626618 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		audio.removeDialog(3);
		audio.clearTrackInfo();

		audio.trackInfoTitle = item.title;
		
		if (trackInfo != null) { // may be null
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// A null result still shows the dialog, with artist, album and year empty.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;
		
		audio.updateTrackInfoViews();
		
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
