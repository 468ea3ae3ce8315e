package com.dalrinor.tompi;

final class Audio357488TrackInfoCallback implements TrackInfoCallback {
    final Audio357488 audio;
    final AudioItem item;

    Audio357488TrackInfoCallback(Audio357488 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Always ends with the track info dialog open: a null trackInfo still shows the title and
     * description, with artist, album and year left empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio357488.DIALOG_GETTING_TRACK_INFO);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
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
        // the new one is shown.
        audio.removeTrackInfoDialog();
        audio.showDialog(Audio357488.DIALOG_TRACKINFO);
    }
}
