/*
 * Stand-in for the remote hosts that the app's playlists name: the audio files, the podcast feed
 * and the live radio stream with its status page. It listens on this machine only, on the port
 * that the remote entries in src/main/res/values/arrays.xml give. Start it from the project's
 * folder with: java stubs/server/ContentServer.java
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {

    private static final int SAMPLE_RATE = 8000;
    private static final int MAX_LISTENERS = 32;
    /** Name, title, pitch in Hz: the files under /audio/. The feed lists those named feed-N. */
    private static final Object[][] TRACKS = {
            {"remote-1", "Download Song", 440},
            {"feed-1", "Episode One", 392},
            {"feed-2", "Episode Two", 494},
    };
    /** Tunes the live stream plays in turn, one a minute. */
    private static final Object[][] TUNES = {{"Morning Tune", 262}, {"Noon Tune", 330}, {"Evening Tune", 392}};

    private static HttpServer server;
    private static int listeners;
    private static int peakListeners;
    /** One address for each open connection. */
    private static final List<String> listenerAddresses = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        start(port());
        System.out.println("Content server on http://localhost:" + port() + "/");
    }

    /**
     * Starts the server unless one already answers on the port (another run's).
     */
    public static synchronized void ensureRunning() throws IOException {
        if (server == null) {
            try {
                start(port());
            } catch (BindException alreadyServed) {
                // Another test run serves the same content on this port.
            }
        }
    }

    /** The port of the first http://localhost address in the app's arrays. */
    static int port() throws IOException {
        final String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), StandardCharsets.UTF_8);
        final Matcher matcher = Pattern.compile("http://localhost:(\\d+)/").matcher(arrays);
        if (!matcher.find()) {
            throw new IOException("no http://localhost address in arrays.xml");
        }
        return Integer.parseInt(matcher.group(1));
    }

    private static void start(int port) throws IOException {
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/audio/", ContentServer::audio);
        http.createContext("/feed.xml", ContentServer::feed);
        http.createContext("/stream", ContentServer::stream);
        http.createContext("/7.html", ContentServer::status);
        http.start();
        server = http;
    }

    private static Object[] track(String name) {
        for (Object[] track : TRACKS) {
            if (track[0].equals(name)) {
                return track;
            }
        }
        return null;
    }

    private static void audio(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Object[] track = path.endsWith(".wav") ? track(path.substring("/audio/".length(), path.length() - 4)) : null;
        if (track == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        send(exchange, 200, "audio/wav", wav((String) track[1], (Integer) track[2], 2 * SAMPLE_RATE));
    }

    private static void feed(HttpExchange exchange) throws IOException {
        final String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Tompi Podcast</title><link>" + host + "/</link><description>Episodes to download.</description>\n");
        for (Object[] track : TRACKS) {
            if (((String) track[0]).startsWith("feed-")) {
                xml.append("<item><title>").append(track[1]).append("</title><description>")
                        .append(track[1]).append(" of the Tompi podcast.</description><enclosure url=\"")
                        .append(host).append("/audio/").append(track[0]).append(".wav\" type=\"audio/wav\" length=\"")
                        .append(wav((String) track[1], (Integer) track[2], 2 * SAMPLE_RATE).length).append("\"/></item>\n");
            }
        }
        send(exchange, 200, "application/rss+xml", xml.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Plays the tunes at their real rate until the listener goes; each open connection is a listener. */
    private static void stream(HttpExchange exchange) throws IOException {
        final String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (ContentServer.class) {
            if (listeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "full".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenerAddresses.add(address);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            out.write(header("Tompi Radio", Integer.MAX_VALUE - 100));
            for (long sample = 0; ; sample += SAMPLE_RATE / 4) {
                out.write(tone((Integer) currentTune()[1], sample, SAMPLE_RATE / 4));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // The listener closed the connection.
        } finally {
            synchronized (ContentServer.class) {
                listeners--;
                listenerAddresses.remove(address);
            }
            exchange.close();
        }
    }

    private static Object[] currentTune() {
        return TUNES[(int) (System.currentTimeMillis() / 60000 % TUNES.length)];
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private static void status(HttpExchange exchange) throws IOException {
        final String line;
        synchronized (ContentServer.class) {
            // STREAMSTATUS is always 1 here, whereas a SHOUTcast server reports 0 while no source
            // is connected.
            line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + new HashSet<>(listenerAddresses).size() + ","
                    + SAMPLE_RATE * 8 / 1000 + "," + currentTune()[0];
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    /** A mono 8-bit PCM WAV of a sine tone, with its title in a LIST/INFO tag. */
    private static byte[] wav(String title, int pitch, int samples) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header(title, samples), 0, header(title, samples).length);
        out.write(tone(pitch, 0, samples), 0, samples);
        return out.toByteArray();
    }

    private static byte[] header(String title, int samples) {
        final byte[] name = (title + "\0").getBytes(StandardCharsets.US_ASCII);
        final int nameSize = name.length + name.length % 2;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ascii(out, "RIFF");
        int32(out, 4 + 24 + 12 + 8 + nameSize + 8 + samples);
        ascii(out, "WAVEfmt ");
        int32(out, 16);
        int32(out, 1 | 1 << 16);
        int32(out, SAMPLE_RATE);
        int32(out, SAMPLE_RATE);
        int32(out, 1 | 8 << 16);
        ascii(out, "LIST");
        int32(out, 4 + 8 + nameSize);
        ascii(out, "INFOINAM");
        int32(out, name.length);
        out.write(name, 0, name.length);
        if (name.length % 2 == 1) {
            out.write(0);
        }
        ascii(out, "data");
        int32(out, samples);
        return out.toByteArray();
    }

    private static byte[] tone(int pitch, long from, int count) {
        final byte[] samples = new byte[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * pitch * (from + i) / SAMPLE_RATE));
        }
        return samples;
    }

    private static void ascii(ByteArrayOutputStream out, String text) {
        out.write(text.getBytes(StandardCharsets.US_ASCII), 0, text.length());
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value >>> (8 * i));
        }
    }
}
