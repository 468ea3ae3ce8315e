/*
 * Runnable that swaps the getting-track-info dialog for the track info dialog, filling it only
 * from the item's title and description while artist, album, year and shoutcast are set to empty
 * strings.
 */
package com.dalrinor.tompi;

final class Audio357488ShowInfoTask implements Runnable {
    final Audio357488 audio;
    final AudioItem item;

    Audio357488ShowInfoTask(Audio357488 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio357488.DIALOG_GETTING_TRACK_INFO);
        audio.resetTrackInfo();
        // Here the old track info dialog goes before any field is set, whereas the track info
        // callback drops it just before showing the new one.
        audio.removeTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio357488.DIALOG_TRACKINFO);
    }
}
