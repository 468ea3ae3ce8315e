package com.dalrinor.tompi;

import android.app.IntentService;
import android.content.Intent;

/**
 * Copies a track and makes it the default ringtone, notification sound or alarm. Still to be
 * written.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
