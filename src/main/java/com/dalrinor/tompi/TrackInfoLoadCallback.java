package com.dalrinor.tompi;

final class TrackInfoLoadCallback
	implements TrackInfoCallback
{
	final Audio357642 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio357642 activity, AudioItem i) {
		owner = activity;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank.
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
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		// Here the cache is reset after prepareTrackInfoDialog; ShowTrackInfoRunnable resets it
		// before.
		owner.resetTrackInfoCache();
		owner.showDialog(2);
	}
}
