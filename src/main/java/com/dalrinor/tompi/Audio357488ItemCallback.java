package com.dalrinor.tompi;

final class Audio357488ItemCallback implements LiveStreamInfoTask.ItemCallback {
    final Audio357488 audio;
    final AudioItem item;

    Audio357488ItemCallback(Audio357488 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemResult(ItemResult itemResult) {
        audio.showTrackInfo(item, itemResult);
    }

    @Override
    public final void onItemError(String url, int errorType) {
        // Only BAD_FIGURES and NOT_A_STATUS_PAGE record the url in lastBadHtml; any other error
        // type is ignored here.
        if (errorType == LiveStreamInfoTask.BAD_FIGURES
                || errorType == LiveStreamInfoTask.NOT_A_STATUS_PAGE) {
            audio.lastBadHtml = url;
        }
    }
}
