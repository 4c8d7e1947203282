/*
 * Opens HTTP connections and streams their bodies to files. The expected order is openConnection
 * first, then optionally hasContentType, then downloadToFile, which closes the streams and
 * disconnects the connection itself.
 */
package com.mivorio.dev137436.app264701;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HttpURLConnection helpers for FileDownloader.
 */
public class HttpFetcher {

    /**
     * Told the size once it is known (addTotalBytes) and the bytes written so far after every
     * chunk (onProgress); onProgress returning true cancels the download.
     */
    public interface ProgressListener {
        boolean onProgress(long downloadedBytes);

        void addTotalBytes(long bytes);
    }

    /**
     * Connects to url and fails with an IOException carrying the status line when the server
     * answers with an HTTP error.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            con.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            con.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request, so the headers must be set before it. Every code of
        // 400 and up is rejected, and anything lower is returned to the caller.
        final int code = con.getResponseCode();
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            con.disconnect();
            throw new IOException("HTTP " + code + " " + con.getResponseMessage());
        }
        return con;
    }

    /**
     * True when the response's content type (without parameters) is one of types.
     */
    public static boolean hasContentType(HttpURLConnection con, Collection<String> types) {
        final String contentType = con.getContentType();
        if (contentType == null) {
            return false;
        }
        // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so types must hold lower-case
        // MIME types without parameters.
        final String mimeType = contentType.split(";")[0].trim().toLowerCase();
        return types.contains(mimeType);
    }

    /**
     * Writes the response body to toFile. A cancelled or failed download deletes the part
     * written, so no partial file is left to pass for a finished one.
     */
    public static void downloadToFile(HttpURLConnection con, File toFile, ProgressListener listener) throws IOException {
        // getContentLength gives -1 when the length is unknown, so the total and the short-read
        // check apply only to a known positive size.
        final long size = con.getContentLength();
        if (size > 0) {
            listener.addTotalBytes(size);
        }
        boolean complete = false;
        final InputStream in = new BufferedInputStream(con.getInputStream());
        try {
            final OutputStream out = new FileOutputStream(toFile);
            try {
                final byte[] buffer = new byte[8192];
                long downloaded = 0;
                int read;
                // Each chunk is written before progress is reported, so downloadedBytes counts
                // bytes already passed to the file stream.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    if (listener.onProgress(downloaded)) {
                        break;
                    }
                }
                // True only when the stream reached its end; a cancel from onProgress breaks with
                // read still positive. Example: size 1000 with the stream ending at 600 bytes
                // throws, and the file is deleted.
                complete = read == -1;
                if (complete && size > 0 && downloaded < size) {
                    // Closed before the announced length: the copy is cut off.
                    complete = false;
                    throw new IOException("Download ended after " + downloaded + " of " + size + " bytes");
                }
            } finally {
                // The output stream is closed before the outer finally runs, so it is released
                // before the file may be deleted.
                out.close();
            }
        } finally {
            in.close();
            con.disconnect();
            // Any exception and any cancel leave complete false. The connection is disconnected in
            // every case, so callers must not reuse it.
            if (!complete) {
                toFile.delete();
            }
        }
    }
}
