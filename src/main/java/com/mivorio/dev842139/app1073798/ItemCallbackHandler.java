/*
 * Passes metadata results for one AudioItem to an Audio626618; loads go to showTrackInfo, and some
 * errors keep their HTML there.
 */
package com.mivorio.dev842139.app1073798;

final class ItemCallbackHandler implements LiveStreamMetadataTask.ItemCallback {

	final Audio626618 audio;
	final AudioItem item;

	ItemCallbackHandler(Audio626618 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioLoadResult loadResult) {
		// Uses the item fixed at construction.
		audio.showTrackInfo(item, loadResult);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		//keep the html for these error codes
		if ((errorCode == -3) || (errorCode == -1)) {
			audio.lastBadHtml = html;
		}
	}

}
