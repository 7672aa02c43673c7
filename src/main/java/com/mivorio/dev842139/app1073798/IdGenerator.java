package com.mivorio.dev842139.app1073798;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so each PendingIntent gets its own.
 */
public class IdGenerator {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private IdGenerator() {
    }

    /** A new id on every call. */
    public static int nextId() {
        return NEXT_ID.getAndIncrement();
    }
}
