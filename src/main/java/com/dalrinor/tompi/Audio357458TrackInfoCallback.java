/*
 * Moves the Audio357458 screen from its progress dialog to its track info dialog once one item's
 * details have been read. Title and url always come from the item the callback was built with.
 * Artist, album and year come from the result when there is one. The comment field is always
 * blank.
 */
package com.dalrinor.tompi;

/**
 * Callback for the result of reading a track's info.
 */
final class Audio357458TrackInfoCallback implements TrackInfoCallback {

  final Audio357458 activity;
  final AudioItem item;

  Audio357458TrackInfoCallback(final Audio357458 activity, final AudioItem item) {
    super();
    this.activity = activity;
    this.item = item;
  }

  /**
   * Dialog 3 is always removed before dialog 2 is shown. trackTitle and trackUrl come from the
   * item, not from trackInfo.
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {

    this.activity.removeDialog(Audio357458.DIALOG_GETTING_TRACK_INFO);
    this.activity.resetTrackInfo();
    this.activity.trackTitle = this.item.title;

    // With no info, artist, album and year are set to empty strings so values from an earlier
    // track do not remain. The comment is cleared in both cases.
    if (trackInfo != null) {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackYear = trackInfo.year;
    } else {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }

    this.activity.trackComment = "";

    this.activity.trackUrl = this.item.url;
    this.activity.resetTrackInfoScroll();
    this.activity.trackInfoShown = true;
    // Removal comes after every field is set and just before showDialog, so the dialog shown next
    // is made for these values rather than reused.
    this.activity.removeTrackInfoDialog();
    this.activity.showDialog(Audio357458.DIALOG_TRACKINFO);
  }
}
