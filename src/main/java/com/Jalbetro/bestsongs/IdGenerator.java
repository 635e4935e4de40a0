package com.Jalbetro.bestsongs;

/**
 * Distinct request codes for PendingIntents, so two never stand for one another.
 */
final class IdGenerator {

    private static int last;

    static int next() {
        return ++last;
    }
}
