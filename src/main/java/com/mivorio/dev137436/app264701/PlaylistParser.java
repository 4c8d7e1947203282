package com.mivorio.dev137436.app264701;

import java.io.ByteArrayInputStream;
import java.util.List;

public interface PlaylistParser {
    boolean isReady();

    /**
     * Plain mutable holder. Its fields stay null or false until parse assigns them.
     */
    final class ParseResult {
        public boolean complete;
        public PlaylistInfo info;
        public List<AudioItem> items;
    }

    ParseResult parse(ByteArrayInputStream input, String url, String path, String userAgent, AudioItem.Type type, String localPath);

    void close();

    List<String> getErrors();
}
