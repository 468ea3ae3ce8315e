/*
 * Runs read on the first execute argument in the background, then on the UI thread passes its
 * value to deliver or the caught exception to fail; subclasses supply read and deliver and may
 * extend fail.
 */
package com.dalrinor.tompi;

import android.os.AsyncTask;

/**
 * Looks up an item's details in the background. On the UI thread it hands them to the task's
 * callback, or tells its listener that the lookup failed.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    protected final InfoTaskListener listener;
    private Exception failure;

    protected InfoTask(InfoTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the details of the one item the task was executed with; throws when they cannot be had.
     */
    protected abstract Result read(Params item) throws Exception;

    /**
     * Hands the details to the callback.
     */
    protected abstract void deliver(Result result);

    protected void fail(Exception failure) {
        listener.onError(failure.getMessage());
    }

    @Override
    protected Result doInBackground(Params... items) {
        try {
            return read(items[0]);
        } catch (Exception e) {
            // doInBackground can only return a Result, so the exception waits in this field for
            // onPostExecute.
            failure = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (failure != null) {
            // A null result with no exception still goes to deliver.
            fail(failure);
        } else {
            deliver(result);
        }
    }
}
