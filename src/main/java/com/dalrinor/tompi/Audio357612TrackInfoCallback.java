/*
 * Callback that, once track info is returned, swaps dialog 3 for dialog 2 on audio. The fields
 * come from the item's title and description and, when present, the artist, album and year of
 * trackInfo, with the scroll reset before showing.
 */
package com.dalrinor.tompi;

final class Audio357612TrackInfoCallback implements TrackInfoCallback {
    final Audio357612 audio;
    final AudioItem item;

    Audio357612TrackInfoCallback(Audio357612 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null trackInfo still ends with dialog 2 shown, with artist, album and year set to
        // empty strings instead.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // The old track info dialog is dropped only after the scroll is reset, just before
        // dialog 2 is shown.
        audio.removeTrackInfoDialog();
        audio.showDialog(2);
    }
}
