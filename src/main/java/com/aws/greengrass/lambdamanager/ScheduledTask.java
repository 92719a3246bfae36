package com.aws.greengrass.lambdamanager;

import java.time.Instant;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs onExpire repeatedly and stores the last update time. It never compares times itself, so
 * onExpire must read getLastUpdated.
 */
public class ScheduledTask {
    private final ScheduledFuture<?> future;
    private final AtomicReference<Instant> lastUpdated = new AtomicReference<>();

    /**
     * Constructor.
     * @param service               the scheduled executor service
     * @param onExpire              the function to run if we haven't received an update within the timeout
     * @param delay                 the delay for timeout
     * @param unit                  the time unit for this timeout
     * @param initialTimestamp      the initial timestamp
     */
    public ScheduledTask(ScheduledExecutorService service, Runnable onExpire, long delay, TimeUnit unit,
                   Instant initialTimestamp) {
        // The first run is after one delay, and each later run starts one delay after the previous
        // run ends.
        this.future = service.scheduleWithFixedDelay(onExpire, delay, delay, unit);
        this.lastUpdated.set(initialTimestamp);
    }

    void updateTimestamp(Instant timestamp) {
        this.lastUpdated.set(timestamp);
    }

    Instant getLastUpdated() {
        return lastUpdated.get();
    }

    void cancel() {
        // Interrupts onExpire if it is running.
        future.cancel(true);
    }

    boolean isCancelled() {
        return future.isCancelled();
    }
}
