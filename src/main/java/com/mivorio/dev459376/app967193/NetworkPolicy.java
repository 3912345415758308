package com.mivorio.dev459376.app967193;

/**
 * Whether the network may be used for the cache. Nothing in the app restricts it, so both answer
 * yes.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    public static boolean isAllowed() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
