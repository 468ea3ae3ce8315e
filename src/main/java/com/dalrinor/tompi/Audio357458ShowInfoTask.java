/*
 * Fills the Audio357458 screen's track fields from one item alone and swaps the progress dialog
 * for the track info dialog. Title and url come from the item, and the other fields are cleared.
 */
package com.dalrinor.tompi;

final class Audio357458ShowInfoTask implements Runnable {

  final Audio357458 activity;
  final AudioItem item;

  Audio357458ShowInfoTask(final Audio357458 activity, final AudioItem item) {
    super();
    this.activity = activity;
    this.item = item;
  }

  /**
   * Shows dialog 2 with only the item's title and URL. Unlike the info callback, removeTrackInfoDialog runs
   * here before the track fields are set.
   */
  @Override
  public final void run() {
    this.activity.removeDialog(Audio357458.DIALOG_GETTING_TRACK_INFO);
    this.activity.resetTrackInfo();
    this.activity.removeTrackInfoDialog();

    this.activity.trackTitle = this.item.title;
    // These fields are blanked because nothing was read for this item, so no value from an earlier
    // track remains.
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackComment = "";

    this.activity.trackUrl = this.item.url;
    this.activity.resetTrackInfoScroll();
    // The flag is set before showDialog, so it is already true while the new dialog is up.
    this.activity.trackInfoShown = true;
    this.activity.showDialog(Audio357458.DIALOG_TRACKINFO);
  }
}
