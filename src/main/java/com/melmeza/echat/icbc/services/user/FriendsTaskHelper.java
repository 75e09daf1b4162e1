/*
 * Runs every friend and group task through one static SyncTaskQueue shared by all callers. execute
 * only forwards the task to that queue.
 */
package com.melmeza.echat.icbc.services.user;

import com.melmeza.echat.icbc.utils.task.RhTask;
import com.melmeza.echat.icbc.utils.task.SyncTaskQueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FriendsTaskHelper {
	private static SyncTaskQueue queue = new SyncTaskQueue();
	private static Map<String, Integer> dataTypes = new ConcurrentHashMap<String, Integer>();

	public static void execute(RhTask task) {
		queue.run(task);
	}
}
