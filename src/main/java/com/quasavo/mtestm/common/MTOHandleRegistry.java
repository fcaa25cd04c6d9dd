/*
 * Maps numeric handles to Java objects so callers can refer to an object by number. put hands out
 * the next counter value, starting at 1, so a handle is never reused while the counter lasts. get
 * turns 0 into null, and after remove, get returns null for that handle.
 */
package com.quasavo.mtestm.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide map from a wrapper's nativeHandle to the Java object behind it. 0 means none.
 */
public final class MTOHandleRegistry {
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    private MTOHandleRegistry() {
    }

    public static long put(Object object) {
        long handle = lastHandle.incrementAndGet();
        objects.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(long handle) {
        return handle == 0 ? null : (T) objects.get(handle);
    }

    public static void remove(long handle) {
        objects.remove(handle);
    }
}
