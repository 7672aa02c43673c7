package com.mivorio.dev842139.app1073798;

import android.widget.Toast;

final class Audio626614$19 implements Runnable {
    final Audio626618 outer;

    Audio626614$19(Audio626618 audio626614) {
        outer = audio626614;
    }

    /**
     * Closes dialog 3 and reports the failure. Toast.makeText needs a Looper thread to run on.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
