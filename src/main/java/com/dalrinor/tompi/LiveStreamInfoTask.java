package com.dalrinor.tompi;

/**
 * Reads a live stream's status page. Still to be written.
 */
public class LiveStreamInfoTask extends InfoTask<String> {

    /**
     * Receives the status, or the stream's url with an error type.
     */
    public interface ItemCallback {
        void onItemResult(ItemResult result);

        void onItemError(String url, int errorType);
    }

    public LiveStreamInfoTask(InfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        return ItemResult.empty();
    }
}
