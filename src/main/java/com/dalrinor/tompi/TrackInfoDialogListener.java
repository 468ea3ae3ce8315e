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
		owner.showTrackInfoDialog(item, result);
	}
	
	@Override
	public final void onItemError(String url, int errorType) {
		// Only failure codes -3 and -1 keep the returned text; other codes are ignored.
		switch (errorType) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
		}
	}
}
