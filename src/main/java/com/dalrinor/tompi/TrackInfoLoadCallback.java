/*
 * Handles a finished track info lookup. It closes the progress dialog, fills the owner's dialog
 * fields from the item and the returned TrackInfo, then shows the track info dialog.
 */
package com.dalrinor.tompi;

final class TrackInfoLoadCallback
	implements TrackInfoCallback
{
	final Audio357642 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio357642 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(Audio357642.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		// The old dialog is dropped before the dialog data is filled, as ShowTrackInfoRunnable does.
		owner.removeTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// A null TrackInfo gives the same empty artist, album and year that ShowTrackInfoRunnable
		// sets, while the title and description still come from the item.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio357642.DIALOG_TRACKINFO);
	}
}
