/*
 * Two-value enum listing the modes STREAM and DOWNLOAD_AND_PLAY.
 */
package com.mivorio.dev137436.app264701;

enum StreamMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
