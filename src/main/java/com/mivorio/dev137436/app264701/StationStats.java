/*
 * An immutable holder of six integers parsed from a status line plus a station name, with one
 * shared all-zero instance for stations that could not be read.
 */
package com.mivorio.dev137436.app264701;

/**
 * A Shoutcast station's figures as its status page 7.html gives them, plus the station name the
 * server sends in its icy-name header ("" when it sends none).
 */
public final class StationStats {
    /**
     * Built once from six "0" fields and an empty name; empty() hands out this same instance every
     * time.
     */
    private static final StationStats EMPTY = new StationStats(new String[]{"0", "0", "0", "0", "0", "0"}, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String stationName;

    /**
     * fields are the page's comma-separated values in its order: current listeners, status (1 on
     * air, 0 off), peak listeners, max listeners, unique listeners, bitrate. A field that is not a
     * number throws NumberFormatException.
     */
    StationStats(String[] fields, String stationName) {
        // trim allows spaces or a line break around a value, and fields after the sixth are
        // ignored: {"12","1","40","500","30","128","x"} gives 12 current listeners and bitrate
        // 128.
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        this.stationName = stationName != null ? stationName : "";
    }

    /**
     * The stats of a station that could not be read.
     */
    public static StationStats empty() {
        return EMPTY;
    }

    public String getStationName() {
        return stationName;
    }
}
