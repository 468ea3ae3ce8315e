/*
 * Runnable that removes dialog 3 from audio and shows a long toast saying track info could not be
 * fetched.
 */
package com.dalrinor.tompi;

import android.widget.Toast;

final class Audio357612InfoErrorTask implements Runnable {
    final Audio357612 audio;

    Audio357612InfoErrorTask(Audio357612 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
