/*
 * doInBackground fetches the status page and turns its body into a new ShoutcastInfo. It records a
 * failure code in errorCode and returns ShoutcastInfo.empty() for it. onPostExecute then reports
 * any error before always delivering the result.
 */
package com.garmezo.topsongsselenagomez;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the server of a live stream for its Shoutcast status page, 7.html at the stream's scheme,
 * host and port, whose body is the line
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Called on the main thread.
     */
    public interface DownloadCallback {

        /**
         * info is ShoutcastInfo.empty() when the lookup failed; onError came first then.
         */
        void onResult(ShoutcastInfo info);

        /**
         * text is the stream url; code is -1 when its server could not be reached and -3 when its
         * status page does not parse.
         */
        default void onError(String text, int code) {
        }
    }

    /**
     * DOTALL lets the body span several lines, and the greedy group takes everything up to the
     * last closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadCallback callback;
    /**
     * Both fields are set in doInBackground and read in onPostExecute. An AsyncTask runs only
     * once, so errorCode starts at 0, meaning success, and is never reset.
     */
    private String url;
    private int errorCode;

    public StreamInfoTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uri) {
        url = uri[0];
        String page;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Only the path changes. A URL with no explicit port gives -1 here, and the new URL
            // then uses the scheme's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            // A Shoutcast server sends the stream itself instead of the page to a client that is
            // not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    received.write(buffer, 0, n);
                }
                // The whole response is read before decoding, so that a multi-byte character split
                // across reads is not broken.
                page = new String(received.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            errorCode = -1;
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        Matcher body = BODY.matcher(page);
        // the song title is last, so it keeps its own commas
        String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
        try {
            if (fields.length == 7) {
                ShoutcastInfo info = new ShoutcastInfo();
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.online = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                info.name = fields[6].trim();
                return info;
            }
        } catch (NumberFormatException e) {
            // falls through to the error below
        }
        // Reached when the body is missing, has too few fields, or has a non-numeric count.
        errorCode = -3;
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A failure gets onError with the stream url and then onResult with the empty instance, in
        // that order.
        if (errorCode != 0) {
            callback.onError(url, errorCode);
        }
        callback.onResult(info);
    }
}
