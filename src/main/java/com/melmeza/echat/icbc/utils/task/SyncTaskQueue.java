package com.melmeza.echat.icbc.utils.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务队列
 *
 */
public class SyncTaskQueue {

    private ThreadPoolExecutor pool = null;

    public SyncTaskQueue() {
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        // One core and max thread with an unbounded queue, so tasks run one at a time in
        // submission order. Core threads do not time out here, so the 3600-second keep-alive has
        // no effect.
        pool = new ThreadPoolExecutor(1, 1, 3600, TimeUnit.SECONDS, queue);
    }

    public void run(RhTask task) {
        // Set before submitting, so the task can see the queue when it finishes.
        task.setQueue(pool.getQueue());
        pool.execute(task);
    }
}
