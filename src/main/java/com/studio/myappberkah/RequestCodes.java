/*
 * One shared atomic counter hands out the codes, so concurrent callers never receive the same
 * value.
 */
package com.studio.myappberkah;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call. The count starts from the clock, so
 * codes also differ from those of PendingIntents kept from an earlier run of the app.
 */
final class RequestCodes {
    /**
     * The cast keeps the clock's low 32 bits, so the start may be negative.
     */
    private static final AtomicInteger last = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
