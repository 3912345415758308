package com.mivorio.dev459376.app967193;

/** How a remote episode plays: streamed, or downloaded into the cache first. */
public enum PlayerType {
    STREAM,
    DOWNLOAD_FIRST
}
