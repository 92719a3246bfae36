package com.aws.greengrass.lambdamanager;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs onExpire once after the given delay unless cancelled first. The timer starts in the
 * constructor, not on a later call.
 */
public class ExpirableTask {
    private final ScheduledFuture<?> future;

    /**
     * Constructor.
     *
     * @param onExpire On-expire callback
     * @param executorService For tasks scheduling
     * @param duration timeout duration for an expirable task
     * @param unit time unit for an expirable task
     */
    public ExpirableTask(ScheduledExecutorService executorService, Runnable onExpire, long duration, TimeUnit unit) {
        this.future = executorService.schedule(onExpire, duration, unit);
    }

    /**
     * Passing true interrupts onExpire if it is already running. Returns false if the task has
     * already run or was already cancelled.
     */
    public boolean cancel() {
        return future.cancel(true);
    }
}
