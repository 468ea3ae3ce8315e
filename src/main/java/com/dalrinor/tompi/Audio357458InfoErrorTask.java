/*
 * Removes the Audio357458 screen's getting-track-info progress dialog and then shows a long toast
 * with the unable_to_get_track_info message.
 */
package com.dalrinor.tompi;

import android.widget.Toast;

final class Audio357458InfoErrorTask implements Runnable {

  final Audio357458 activity;

  Audio357458InfoErrorTask(Audio357458 activity) {
    super();
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Only the dialog is removed. The track fields keep whatever values they held before.
    this.activity.removeDialog(Audio357458.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
