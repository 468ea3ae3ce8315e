/*
 * Closes the progress dialog and fills the owner's track info fields from the audio item alone. It
 * sets artist, album, year and shoutcast to empty strings, then shows the track info dialog.
 */
package com.dalrinor.tompi;

final class ShowTrackInfoRunnable
	implements Runnable
{
	final Audio357642 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio357642 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio357642.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.removeTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio357642.DIALOG_TRACKINFO);
	}
}
