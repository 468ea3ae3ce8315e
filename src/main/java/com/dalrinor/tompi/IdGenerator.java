/*
 * Returns increasing ints from 1001 upward, one per call; the AtomicInteger gives concurrent
 * callers distinct values.
 */
package com.dalrinor.tompi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique for the life of the process, so PendingIntents never
 * replace each other.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
