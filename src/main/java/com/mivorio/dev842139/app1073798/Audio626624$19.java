package com.mivorio.dev842139.app1073798;

import android.widget.Toast;

final class Audio626624$19 implements Runnable {
    final /* synthetic */ Audio626618 owner;

    Audio626624$19(Audio626618 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, as in the other track info callbacks.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
