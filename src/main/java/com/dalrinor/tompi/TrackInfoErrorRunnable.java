package com.dalrinor.tompi;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable
{
	final Audio357642 owner;
	
	TrackInfoErrorRunnable(Audio357642 activity) {
		owner = activity;
	}
	
	@Override
	public final void run() {
		// The progress dialog is removed first, then the failure is shown in a long toast.
		owner.removeDialog(Audio357642.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
