package com.mivorio.dev459376.app967193;

import android.content.ContentProvider;

/**
 * Base class for content providers backed by SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Per-thread, so each calling thread tracks its own transaction flag.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
