package com.mivorio.dev459376.app967193;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call so no two intents share one. */
public final class RequestCodeGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
