package com.melmeza.echat.icbc.utils.task;

import com.melmeza.echat.icbc.utils.EMLog;

import java.util.concurrent.BlockingQueue;

/**
 * Runs execute() and then, if it finished without throwing, calls afterQueueIsEmpty() once no task
 * is left waiting.
 */
public abstract class RhTask implements Runnable {

    private BlockingQueue queue = null;

    public void setQueue(BlockingQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        try {
            execute();

            // The running task is no longer in the queue, so size 0 means nothing else is waiting
            // at this moment. A task added right after this check still runs later.
            if (queue != null && queue.size() == 0) {
                afterQueueIsEmpty();
            }
        } catch (Exception e) {
            EMLog.e("RhTask", e.getMessage(), e);
        }
    }

    /**
     * 执行具体任务
     */
    public abstract void execute();

    /**
     * 获取任务类型
     */
    public abstract String getType();

    /**
     * 当队列中所有任务都执行完毕后的回调
     */
    public abstract void afterQueueIsEmpty();

}
