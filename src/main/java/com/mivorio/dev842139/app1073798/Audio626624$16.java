package com.mivorio.dev842139.app1073798;

final class Audio626624$16 implements LiveStreamMetadataTask.ItemCallback {
    final /* synthetic */ Audio626618 owner;
    final /* synthetic */ AudioItem val$item;

    Audio626624$16(Audio626618 owner, AudioItem audioItem) {
        this.owner = owner;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(AudioLoadResult result) {
        this.owner.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String audioUrlWithError, int stage) {
        // Only stages -3 and -1 record the failing URL in lastBadHtml. Other stage values are
        // ignored.
        if (stage == -3 || stage == -1) {
            this.owner.lastBadHtml = audioUrlWithError;
        }
    }
}
