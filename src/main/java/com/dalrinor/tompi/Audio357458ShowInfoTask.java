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
   * Shows dialog 2 with only the item's title and URL. Unlike the info callback, access$5500 runs
   * here before the track fields are set.
   */
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audio357458.access$5300(this.activity);
    Audio357458.access$5500(this.activity);

    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackComment = "";

    this.activity.trackUrl = this.item.url;
    Audio357458.access$5100(this.activity);
    this.activity.trackInfoShown = true;
    this.activity.showDialog(2);
  }
}
