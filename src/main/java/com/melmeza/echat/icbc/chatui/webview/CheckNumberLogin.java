/*
 * Limits how often each client id may pass: at most three calls within any ten-second window are
 * allowed. A list of call times for each id is kept in one shared map. All reads and writes of
 * those lists happen under a single lock.
 */
package com.melmeza.echat.icbc.chatui.webview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CheckNumberLogin {
    private static final int MAX_SIZE = 3;
    //单位毫秒【十秒以内3次】
    private static final long MAX_INTERNAL = 10*1000;

    private static final Object OBJ = new Object();
    private static Map<String, ArrayList<Long>> map = new ConcurrentHashMap<String, ArrayList<Long>>();

    public static boolean check(String clientId) {
        long current = System.currentTimeMillis();
        synchronized (OBJ) {
            if (map.containsKey(clientId)) {
                ArrayList<Long> times = map.get(clientId);
                times.add(current);
                Collections.sort(times);
                Iterator<Long> it = times.iterator();
                while (it.hasNext()) {
                    long time = it.next();
                    // A time exactly ten seconds old is kept, because only times strictly before
                    // current minus the interval are removed.
                    if (time < current - MAX_INTERNAL)
                        it.remove();
                }
                // Every call records its time, even a rejected one. For example, four calls within
                // 10 s leave four times after pruning, so the fourth call returns false.
                return times.size() <= MAX_SIZE;
            } else {
                // The first call for an id starts its list and is always allowed.
                ArrayList<Long> times = new ArrayList<Long>();
                times.add(current);
                map.put(clientId, times);
                return true;
            }
        }
    }
}
