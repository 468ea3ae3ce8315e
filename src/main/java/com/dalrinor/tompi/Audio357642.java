package com.dalrinor.tompi;

/**
 * An audio screen. Still to be written.
 */
public class Audio357642 extends AndromoActivity {

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    volatile String lastBadHtml;

    void stopRefreshAnimation() {
    }

    void resetTrackInfoCache() {
    }

    void prepareTrackInfoDialog() {
    }

    void showTrackInfoDialog(AudioItem item, ItemResult result) {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
