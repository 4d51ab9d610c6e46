/*
 * Gives each thread its own HashMap of named values, created on first use. get returns null for a
 * key never put on this thread.
 */
package org.flowable.common.engine.impl.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Values bound to the current thread.
 */
public class ThreadMapUtil {

    private static final ThreadLocal<Map<String, Object>> THREAD_MAP = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return THREAD_MAP.get().get(key);
    }

    public static void put(String key, Object value) {
        THREAD_MAP.get().put(key, value);
    }
}
