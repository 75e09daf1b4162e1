package com.melmeza.echat.icbc.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 记录某类操作（如 "ORG_FRIENDS"、"APPS" 的远程同步）最近一次执行的时间，
 * 用来判断距上次执行是否已超过间隔，避免频繁请求服务器。
 */
public class TimeIntervalValidator {
    /**
     * 间隔：5分钟
     */
    private static final long INTERVAL = 5 * 60 * 1000l;

    /**
     * Kept in memory only, so after a restart every key counts as exceeded. ConcurrentHashMap
     * rejects a null key.
     */
    private static Map<String, Long> lastTimes = new ConcurrentHashMap<String, Long>();

    /**
     * 记录当前时间为该项最近一次执行时间
     */
    public static void putCurrentTime(String key) {
        lastTimes.put(key, System.currentTimeMillis());
    }

    /**
     * 是否已超过间隔；从未执行过的项也算超过
     */
    public static boolean exceed(String key) {
        Long lastTime = lastTimes.get(key);
        if (lastTime == null) {
            return true;
        }
        // This uses wall-clock time. If the clock is set back, the result stays false until the
        // interval has passed again.
        return System.currentTimeMillis() - lastTime > INTERVAL;
    }
}
