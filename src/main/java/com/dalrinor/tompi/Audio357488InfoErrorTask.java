/*
 * Runnable that closes the getting-track-info dialog on audio and shows a long toast saying track
 * info could not be fetched.
 */
package com.dalrinor.tompi;

import android.widget.Toast;

final class Audio357488InfoErrorTask implements Runnable {
    final Audio357488 audio;

    Audio357488InfoErrorTask(Audio357488 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio357488.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
