/*
 * Hands a live stream lookup's outcome to the Audio357458 screen for the one item it was built
 * with. A result goes to showTrackInfo together with that item, and an error may record the
 * failing url in lastBadHtml.
 */
package com.dalrinor.tompi;

/**
 * Live stream lookup callback bound to one audio item.
 */
final class Audio357458ItemCallback implements LiveStreamInfoTask.ItemCallback {

  final Audio357458 activity;
  /**
   * The item is passed on with every result, so the screen knows which row the lookup belongs to.
   */
  final AudioItem item;

  Audio357458ItemCallback(final Audio357458 activity, final AudioItem item) {
    super();
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onItemResult(ItemResult audioItemInfo) {
    this.activity.showTrackInfo(this.item, audioItemInfo);
  }

  @Override
  public final void onItemError(final String url, final int errorType) {
    // Only error types -3 and -1 record the url in lastBadHtml. Any other error type leaves
    // it unchanged.
    switch (errorType) {
      case -3:
      case -1:
        this.activity.lastBadHtml = url;
        break;
    }
  }
}
