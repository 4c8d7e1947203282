/*
 * Makes one blocking HTTP request for the status page on the stream's host and port, then reports
 * to the callback on the calling thread, either a parsed StationStats or an error code.
 */
package com.mivorio.dev137436.app264701;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's station stats from the Shoutcast status page 7.html of its server.
 */
public final class StreamStatsFetcher {

    /**
     * onError gets the stream uri and -1 when the page held no stats, -2 when the server could not
     * be reached, -3 when it answered with an HTTP error.
     */
    public interface Callback {
        void onStats(StationStats stats);

        void onError(String uri, int errorCode);
    }

    public static void fetch(String uri, Callback callback) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // A Shoutcast server sends the stream itself, not the page, unless asked by a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callback.onError(uri, -3);
                    return;
                }
                // The \A delimiter makes the whole body one token, and an empty body becomes "".
                Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                // Tags are stripped, then the text is split into at most 7 parts, with the last
                // part keeping any further commas; <body>12,1,40,500,30,128,Song</body> gives 7
                // fields.
                String[] fields = (scanner.hasNext() ? scanner.next() : "").replaceAll("<[^>]*>", "").split(",", 7);
                if (fields.length < 7) {
                    callback.onError(uri, -1);
                    return;
                }
                callback.onStats(new StationStats(fields, connection.getHeaderField("icy-name")));
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            // A non-numeric field, thrown by the StationStats constructor, counts as a page
            // without stats.
            callback.onError(uri, -1);
        } catch (IOException e) {
            callback.onError(uri, -2);
        }
    }
}
