package com.selratia.adham_slimane;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so that PendingIntents stay apart.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
