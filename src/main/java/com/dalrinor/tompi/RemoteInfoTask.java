package com.dalrinor.tompi;

/**
 * Reads a remote track's tags. Still to be written.
 */
public class RemoteInfoTask extends InfoTask<String> {

    public RemoteInfoTask(InfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        return ItemResult.empty();
    }
}
