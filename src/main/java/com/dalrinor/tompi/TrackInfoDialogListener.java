/*
 * Forwards a lookup result, together with the item stored at construction, to the owner's
 * showTrackInfo. On an error it may record the failing url in the owner's lastBadHtml.
 */
package com.dalrinor.tompi;

final class TrackInfoDialogListener
	implements LiveStreamInfoTask.ItemCallback
{
	final Audio357642 owner;
	final AudioItem item;
	
	TrackInfoDialogListener(Audio357642 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onItemResult(ItemResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onItemError(String url, int errorType) {
		// Only BAD_FIGURES and NOT_A_STATUS_PAGE keep the url; other error types are ignored.
		switch (errorType) {
		case LiveStreamInfoTask.BAD_FIGURES:
		case LiveStreamInfoTask.NOT_A_STATUS_PAGE:
			owner.lastBadHtml = url;
		}
	}
}
