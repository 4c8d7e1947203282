/*
 * Reads the playlist line by line, collecting tag values into a pending title, artist, album and
 * duration that the next uri line uses and then clears. Problems go to an error list kept across
 * calls, and close only flips the ready flag.
 */
package com.mivorio.dev137436.app264701;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an (extended) M3U playlist: one uri a line, each optionally preceded by
 * "#EXTINF:seconds,title", "#EXTART:artist" and "#EXTALB:album"; "#PLAYLIST:name" names the
 * playlist. Other comment lines are skipped. http(s) entries are REMOTE items; any other entry
 * takes the given type.
 */
final class M3uPlaylistParser implements PlaylistParser {
    /**
     * Nothing here clears this list, so errors from earlier parse calls stay in getErrors.
     */
    private final List<String> errors = new ArrayList<String>();
    private boolean closed;

    @Override
    public boolean isReady() {
        return !closed;
    }

    @Override
    public ParseResult parse(ByteArrayInputStream input, String url, String path, String userAgent, AudioItem.Type type, String localPath) {
        ParseResult result = new ParseResult();
        result.info = new PlaylistInfo();
        result.info.baseUri = url.substring(0, url.lastIndexOf('/') + 1);
        result.items = new ArrayList<AudioItem>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        String title = null;
        String artist = null;
        String album = null;
        int duration = 0;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    try {
                        // The number runs from just after the 8-character tag to the comma, or to
                        // the line end; "#EXTINF:-1,Radio" gives -1, which is clamped to 0. A bad
                        // number is logged and the earlier duration stays.
                        duration = Math.max(0, Integer.parseInt(line.substring(8, comma < 0 ? line.length() : comma).trim()));
                    } catch (NumberFormatException e) {
                        errors.add(path + ": bad duration: " + line);
                    }
                    // The title is set even when the duration failed; with no comma it becomes
                    // null.
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.startsWith("#EXTART:")) {
                    artist = line.substring(8).trim();
                } else if (line.startsWith("#EXTALB:")) {
                    album = line.substring(8).trim();
                } else if (line.startsWith("#PLAYLIST:")) {
                    result.info.name = line.substring(10).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    boolean remote = line.startsWith("http://") || line.startsWith("https://");
                    AudioItem item = new AudioItem(line, title, null, null, duration, remote ? AudioItem.Type.REMOTE : type);
                    item.artist = artist;
                    item.album = album;
                    result.items.add(item);
                    // Clearing here stops one entry's tags from carrying over to the next uri
                    // line.
                    title = artist = album = null;
                    duration = 0;
                }
            }
            // Set only after reading reaches the end of the stream; an IOException leaves complete
            // false, and the items read so far stay in the result.
            result.complete = true;
        } catch (IOException e) {
            errors.add(path + ": " + e.getMessage());
        }
        return result;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public List<String> getErrors() {
        return errors;
    }
}
