package com.mivorio.dev459376.app967193;

/**
 * A SHOUTcast server's figures, from its 7.html line: current listeners, status, peak, max,
 * unique listeners, bitrate and song title.
 */
public class StreamStats {
    private static final StreamStats EMPTY = new StreamStats();

    public int currentListeners;
    public int onlineFlag;
    public int peakListeners;
    public int maxListeners;
    public int totalListeners;
    public int bitrate;
    String streamTitle = "";

    /** The one instance that stands for no figures. */
    public static StreamStats empty() {
        return EMPTY;
    }

    /** Parses the figures between the body tags; throws NumberFormatException on anything else. */
    static StreamStats parse(String html) {
        String line = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new NumberFormatException("Not a 7.html line: " + line);
        }
        StreamStats stats = new StreamStats();
        stats.currentListeners = Integer.parseInt(fields[0].trim());
        stats.onlineFlag = Integer.parseInt(fields[1].trim());
        stats.peakListeners = Integer.parseInt(fields[2].trim());
        stats.maxListeners = Integer.parseInt(fields[3].trim());
        stats.totalListeners = Integer.parseInt(fields[4].trim());
        stats.bitrate = Integer.parseInt(fields[5].trim());
        stats.streamTitle = fields[6].trim();
        return stats;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
