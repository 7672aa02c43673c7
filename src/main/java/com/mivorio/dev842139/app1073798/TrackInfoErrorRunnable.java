package com.mivorio.dev842139.app1073798;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when the track info lookup fails. Toast.makeText needs a
 * Looper thread to run on.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio626618 audio;

	TrackInfoErrorRunnable(Audio626618 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
