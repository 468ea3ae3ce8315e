package com.dalrinor.tompi;

import android.os.AsyncTask;

/**
 * Looks up an item's details in the background and tells its listener the outcome.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, ItemResult> {

    protected final InfoTaskListener listener;

    protected InfoTask(InfoTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
