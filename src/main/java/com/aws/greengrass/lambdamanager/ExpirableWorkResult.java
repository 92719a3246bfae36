package com.aws.greengrass.lambdamanager;

import com.aws.greengrass.lambdamanager.model.WorkResult;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

/**
 * Pairs a work result with an expiry timer. The timer is scheduled in super() before result is
 * assigned, so with a zero delay onExpire may run before getResult() returns a value.
 */
@Getter
public class ExpirableWorkResult extends ExpirableTask {
    private final WorkResult result;

    /**
     * Constructor.
     *
     * @param result Work result
     * @param onExpire On-expire callback
     * @param executorService For tasks scheduling
     * @param duration timeout duration for an expirable task
     * @param unit time unit for an expirable task
     */
    public ExpirableWorkResult(WorkResult result,
                               ScheduledExecutorService executorService,
                               Runnable onExpire,
                               long duration,
                               TimeUnit unit) {
        super(executorService, onExpire, duration, unit);
        this.result = result;
    }
}
