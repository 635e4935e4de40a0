package com.Jalbetro.bestsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes for PendingIntents, so two never stand for one another.
 */
final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
