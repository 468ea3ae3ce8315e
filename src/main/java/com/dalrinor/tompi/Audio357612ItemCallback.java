package com.dalrinor.tompi;

final class Audio357612ItemCallback implements LiveStreamInfoTask.ItemCallback {
    final Audio357612 audio;
    final AudioItem item;

    Audio357612ItemCallback(Audio357612 audio, AudioItem item) {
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
