/*
 * Fetches the server's /7.html page in the background, takes the comma-separated line from its
 * body and fills an ItemResult. read records the stream url and an error type in fields as it
 * goes, so the overridden fail, running later on the UI thread, can hand both to the ItemCallback.
 */
package com.dalrinor.tompi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status page, SHOUTCAST v1 style: the stream's scheme://host:port +
 * "/7.html", whose body is the line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * The figures go to the ItemCallback. When the lookup fails, the ItemCallback is told the stream's
 * url and why (NOT_A_STATUS_PAGE, UNREACHABLE or BAD_FIGURES), then the listener is told of the
 * failure. The first and the last mean that the server answered, but not with a status page that
 * can be read: asking again would give the same, so a screen may remember that url and show the
 * stream without its status.
 */
public class LiveStreamInfoTask extends InfoTask<String, ItemResult> {

    /**
     * The server answered with an HTTP error, or with a page that has no status line.
     */
    public static final int NOT_A_STATUS_PAGE = -1;
    /**
     * The server could not be reached or the page not read; that may pass.
     */
    public static final int UNREACHABLE = -2;
    /**
     * The status line's figures are not numbers.
     */
    public static final int BAD_FIGURES = -3;

    /**
     * DOTALL lets the body span lines, and the greedy group runs to the last </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Receives the status, or the stream's url with an error type.
     */
    public interface ItemCallback {
        void onItemResult(ItemResult result);

        void onItemError(String url, int errorType);
    }

    private final ItemCallback callback;
    private String url;
    private int errorType;

    public LiveStreamInfoTask(InfoTaskListener listener, ItemCallback callback) {
        super(listener);
        this.callback = callback;
    }

    @Override
    protected ItemResult read(String streamUrl) throws IOException {
        url = streamUrl;
        // Set first, so failing to connect or read ends as UNREACHABLE; later steps overwrite it
        // as they get further.
        errorType = UNREACHABLE;
        final HttpURLConnection connection =
                (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
        final ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorType = NOT_A_STATUS_PAGE;
                throw new IOException(connection.getResponseMessage());
            }
            final InputStream in = connection.getInputStream();
            final byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
        } finally {
            // Disconnects on the HTTP-error path too; parsing works on the bytes already copied.
            connection.disconnect();
        }
        return parse(page.toString("UTF-8"));
    }

    /**
     * The figures on a status page. The song title is the rest of the line, commas and all.
     */
    ItemResult parse(String page) throws IOException {
        final Matcher body = BODY.matcher(page);
        // Limit 7 leaves the rest of the line in the seventh field: "12,1,40,100,30,128,Live, Vol
        // 2" gives 12 listeners, status 1, bitrate 128 and title "Live, Vol 2". Fewer fields or no
        // body tags fail.
        final String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
        if (fields.length < 7) {
            errorType = NOT_A_STATUS_PAGE;
            throw new IOException("no status line");
        }
        // Integer.parseInt throws NumberFormatException, not IOException, but InfoTask catches any
        // Exception, so it still reaches fail as BAD_FIGURES.
        errorType = BAD_FIGURES;
        final ItemResult result = new ItemResult();
        result.currentListeners = Integer.parseInt(fields[0].trim());
        result.status = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.songTitle = fields[6].trim();
        return result;
    }

    @Override
    protected void deliver(ItemResult result) {
        callback.onItemResult(result);
    }

    @Override
    protected void fail(Exception failure) {
        callback.onItemError(url, errorType);
        super.fail(failure);
    }
}
