package com.dalrinor.tompi;

/**
 * An audio screen. Still to be written.
 */
public class Audio357458 extends AndromoActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    boolean trackInfoShown;
    volatile String lastBadHtml;

    static void access$3300(Audio357458 activity, AudioItem item, ItemResult result) {
    }

    static void access$5100(Audio357458 activity) {
    }

    static void access$5300(Audio357458 activity) {
    }

    static void access$5500(Audio357458 activity) {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
