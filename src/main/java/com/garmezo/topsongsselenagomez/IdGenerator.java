package com.garmezo.topsongsselenagomez;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on each call, so no two intents share a token.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
