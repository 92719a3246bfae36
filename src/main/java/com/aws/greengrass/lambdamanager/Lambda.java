/*
 * Holds one lambda component's bounded FIFO work queue and tracks its running instances.
 * appendWork queues an item under a fair lock and wakes consumers blocked in getNextWork. For a
 * non-pinned lambda, appendWork also asks KernelWrapper for enough new instances to reach
 * desiredInstancesCount, and gives each one an idle-removal timer that confirmInstance refreshes.
 * A pinned lambda instead has a single keep-alive timer, refreshed by updateKeepAlive; when
 * reports stop in time, it reports a StatusTimeoutException for the component. updateConfig
 * rebuilds the queue, timers and instances when the size limit, pinned flag or keep-alive timeout
 * changes.
 */
package com.aws.greengrass.lambdamanager;

import com.aws.greengrass.dependency.State;
import com.aws.greengrass.lambdamanager.model.LambdaConfig;
import com.aws.greengrass.lambdamanager.model.WorkItem;
import com.aws.greengrass.lifecyclemanager.exceptions.ServiceLoadException;
import com.aws.greengrass.logging.api.Logger;
import com.aws.greengrass.logging.impl.LogManager;
import com.aws.greengrass.util.LockScope;

import java.time.Clock;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Represents a lambda together with its queue of work and its instances.
 */
class Lambda {
    static final String INSTANCE_ID_KEY = "instanceId";
    static final String LAST_UPDATED_KEY = "lastUpdated";
    /**
     * The keep-alive check runs at the timeout times 1.1, so a 10 s timeout is checked after 11 s.
     * This gives a report arriving near the boundary some slack.
     */
    protected static final double LENIENT_PERCENTAGE = 1.1;

    private final Logger logger = LogManager.getLogger(Lambda.class);
    /**
     * Fair lock, so waiting threads acquire it in arrival order. It guards replacement of queue
     * and owns the notEmpty condition.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    private final Condition notEmpty = lock.newCondition();
    private final KernelWrapper kernelWrapper;
    private final Clock clock;
    private final ScheduledExecutorService scheduledExecutorService;
    @Getter(AccessLevel.PACKAGE)
    private final Set<Integer> workerInstances = Collections.newSetFromMap(new ConcurrentHashMap<>());
    @Getter(AccessLevel.PACKAGE)
    private final Map<Integer, ScheduledTask> idleInstanceRemovalTasks = new ConcurrentHashMap<>();

    @Nullable
    @Getter(AccessLevel.PACKAGE)
    private ScheduledTask pinnedLambdaKeepAliveTask;

    @Getter(AccessLevel.PACKAGE)
    private LambdaConfig config;
    @Getter(AccessLevel.PACKAGE)
    private LinkedBlockingDeque<WorkItem> queue;

    /**
     * Creates instance of a Lambda.
     *
     * @param config configuration for a Lambda
     */
    Lambda(LambdaConfig config, KernelWrapper kernelWrapper, Clock clock,
               ScheduledExecutorService scheduledExecutorService) {
        this.config = config;
        this.kernelWrapper = kernelWrapper;
        this.clock = clock;
        this.scheduledExecutorService = scheduledExecutorService;
        // LinkedBlockingDeque rejects a capacity below 1 with IllegalArgumentException, so
        // maxQueueSize must be positive.
        queue = new LinkedBlockingDeque<>(config.getMaxQueueSize());

        // Create a task to check if the lambda has reported in time.
        if (config.isPinned()) {
            this.pinnedLambdaKeepAliveTask = createInstanceKeepAliveTask(config);
        }
    }

    /**
     * Remove lambda instance.
     * @param instanceId instance id
     */
    void removeInstance(int instanceId) {
        // Only the id leaves the set; any idle timer for it stays in idleInstanceRemovalTasks.
        workerInstances.remove(instanceId);
    }

    /**
     * Get Queue Size.
     *
     * @return the queue current size
     */
    int getQueueSize() {
        return queue.size();
    }

    /**
     * Update lambda with new config.
     *
     * @param newConfig new config
     */
    void updateConfig(LambdaConfig newConfig) {
        boolean resetKeepAlive = false;
        try (LockScope scope = LockScope.lock(lock)) {
            // Re-allocate queue. FIFO
            if (config.getMaxQueueSize() != newConfig.getMaxQueueSize()) {
                // Example: with 8 items queued and a new size of 5, overflowCount is 3.
                int overflowCount = queue.size() - newConfig.getMaxQueueSize();
                if (overflowCount > 0) {
                    logger.atWarn().log("Need to drop {} work items because they cannot fit into the new queue",
                            overflowCount);
                }

                LinkedBlockingDeque<WorkItem> newQueue = new LinkedBlockingDeque<>(newConfig.getMaxQueueSize());
                // drainTo moves items from the head, so the 5 oldest keep their FIFO order and the
                // 3 newest are dropped with the old queue.
                queue.drainTo(newQueue, newConfig.getMaxQueueSize());
                queue = newQueue;
            }

            // If lambda was pinned and now it's not, cancel the existing task
            if (config.isPinned() && !newConfig.isPinned()) {
                // Non-null here, because a pinned config always has a task from the constructor or
                // from resetKeepAliveTask.
                pinnedLambdaKeepAliveTask.cancel();
            } else if (config.isPinned() && config.getKeepAliveTimeout() != newConfig.getKeepAliveTimeout()) {
                // reset keep alive task if timeout has changed
                resetKeepAlive = true;
            } else if (!config.isPinned() && newConfig.isPinned()) {
                // If lambda was non-pinned and now it's pinned,
                // clean up all on-demand instances.
                // We only have 1 pinned instance.
                workerInstances.forEach(id -> kernelWrapper.removeInstance(config.getComponentName(), id));
                // The on-demand instances were removed above using the old config's component
                // name, since config is replaced only afterwards.
                resetKeepAlive = true;
            }

            // Assigned before resetKeepAliveTask so that the new task reads the new pinned flag
            // and timeout.
            config = newConfig;
            if (resetKeepAlive) {
                resetKeepAliveTask();
            }
        }
    }

    /**
     * Synchronized on this rather than on lock. Cancelling and then creating restarts the timer
     * from the current clock instant.
     */
    synchronized void resetKeepAliveTask() {
        if (!config.isPinned()) {
            return;
        }

        if (pinnedLambdaKeepAliveTask != null) {
            pinnedLambdaKeepAliveTask.cancel();
        }
        pinnedLambdaKeepAliveTask = createInstanceKeepAliveTask(config);
    }

    /**
     * Add work to the queue of work which if for current Lambda.
     *
     * @param work work which is for current lambda.
     * @return false if it's cannot be added.
     */
    boolean appendWork(WorkItem work) {
        try (LockScope scope = LockScope.lock(lock)) {
            // Fail if queue has already grown too large
            boolean succeeded = queue.offerLast(work);
            // Wakes every consumer waiting in getNextWork; each rechecks emptiness in its loop.
            notEmpty.signalAll();
            if (!config.isPinned()) {
                // Determine the number of instances needed and start them.
                int instancesToAdd = desiredInstancesCount() - workerInstances.size();

                logger.atDebug("append-work")
                        .kv("desiredInstanceCount", desiredInstancesCount())
                        .kv("actualInstanceCount", workerInstances.size())
                        .kv(KernelWrapper.COMPONENT_NAME_KEY, config.getComponentName())
                        .kv("workItemCount", queue.size())
                        .log();
                if (instancesToAdd > 0) {
                    try {
                        List<Integer> instanceIds = kernelWrapper.addInstances(config.getComponentName(),
                                instancesToAdd);
                        workerInstances.addAll(instanceIds);
                        instanceIds.forEach(id -> {
                            Instant createdTime = this.clock.instant();
                            // compute cancels any earlier timer for the same id, so only one timer
                            // per instance stays in the map.
                            idleInstanceRemovalTasks.compute(id, (k, v) -> {
                                // cancel old timer
                                if (v != null) {
                                    v.cancel();
                                }
                                // The timer fires after maxIdleTime seconds and removes the
                                // instance only if lastUpdated plus maxIdleTime is before now.
                                // Example: idle time 60 s, created at 0 s and confirmed at 30 s;
                                // when it fires at 60 s, 90 s is not before 60 s, so the instance
                                // is kept at that check.
                                return new ScheduledTask(scheduledExecutorService, () -> {
                                            Instant now = this.clock.instant();
                                            Instant lastUpdated = idleInstanceRemovalTasks.get(k).getLastUpdated();
                                            if (lastUpdated
                                                    .plusMillis(config.getMaxIdleTime().toMillis())
                                                    .isBefore(now)) {
                                                workerInstances.remove(k);
                                                // The entry is removed from the map before
                                                // cancelling, so confirmInstance can no longer
                                                // refresh it.
                                                ScheduledTask t = idleInstanceRemovalTasks.remove(k);
                                                if (t != null) {
                                                    t.cancel();
                                                }
                                                logger.atInfo("remove-idle-instance").kv(INSTANCE_ID_KEY, k)
                                                        .kv(LAST_UPDATED_KEY, lastUpdated).kv("now", now)
                                                .log();
                                                kernelWrapper.removeInstance(config.getComponentName(), k);
                                            }
                                        }, config.getMaxIdleTime().getSeconds(), TimeUnit.SECONDS, createdTime
                                );
                            });

                            logger.atDebug("add-instance").kv(INSTANCE_ID_KEY, id).kv("created", createdTime).log();
                        });
                    } catch (ServiceLoadException e) {
                        logger.atError("add-instance").setCause(e)
                                .kv(KernelWrapper.COMPONENT_NAME_KEY, config.getComponentName())
                                .log("The lambda cannot be found");
                    }
                }
            }
            return succeeded;
        }
    }

    WorkItem getNextWork() throws InterruptedException {
        try (LockScope scope = LockScope.lock(lock)) {
            // The loop guards against spurious wakeups and against another consumer taking the
            // item first.
            while (queue.isEmpty()) {
                notEmpty.await();
            }

            // there must be work in the work queue, otherwise "notEmpty" would block.
            return queue.takeFirst();
        }
    }

    /**
     * Only non-pinned lambdas use idle timers. computeIfPresent ignores ids with no timer, such as
     * an instance already removed as idle.
     */
    void confirmInstance(Integer instanceId) {
        logger.atDebug("confirm-instance").kv("arn", config.getArn()).kv(INSTANCE_ID_KEY, instanceId).log();
        if (!config.isPinned()) {
            idleInstanceRemovalTasks.computeIfPresent(instanceId, (k, v) -> {
                // The newer timestamp makes the next idle check keep this instance.
                v.updateTimestamp(clock.instant());
                logger.atDebug("update-timestamp").kv("arn", config.getArn()).kv(INSTANCE_ID_KEY, instanceId)
                        .kv(LAST_UPDATED_KEY, v.getLastUpdated()).log();
                return v;
            });
        }
    }

    /**
     * Update keep-alive timestamp.
     */
    void updateKeepAlive() {
        if (config.isPinned()) {
            // The task exists whenever the config is pinned, because one is created whenever the
            // lambda is or becomes pinned.
            pinnedLambdaKeepAliveTask.updateTimestamp(clock.instant());
            logger.atDebug("update-keep-alive").kv("arn", config.getArn())
                    .kv(LAST_UPDATED_KEY, pinnedLambdaKeepAliveTask.getLastUpdated()).log();
        }
    }

    ScheduledTask createInstanceKeepAliveTask(LambdaConfig config) {
        return new ScheduledTask(scheduledExecutorService, () -> {
            Instant now = this.clock.instant();
            // config here is the parameter captured when the task was built. Example: a 10 s
            // timeout, last update at 0 s and the check at 11 s; 10 s is before 11 s, so the
            // lambda counts as timed out.
            if (pinnedLambdaKeepAliveTask.getLastUpdated().plus(config.getKeepAliveTimeout()).isBefore(now)) {
                try {
                    State state = kernelWrapper.getServiceState(config.getComponentName());
                    // Only a RUNNING or STARTING component is acted on; any other state returns
                    // without reporting.
                    if (!State.RUNNING.equals(state) && !State.STARTING.equals(state)) {
                        // Service is already stopping/shutting down. Don't interrupt it
                        return;
                    }
                } catch (ServiceLoadException e) {
                    logger.atWarn()
                            .kv(KernelWrapper.COMPONENT_NAME_KEY, config.getComponentName())
                            .log("The service doesn't exist any more");
                    return;
                }

                // If the health check times out, cancel it when the lambda gets restarted
                pinnedLambdaKeepAliveTask.cancel();

                logger.atWarn()
                        .kv(KernelWrapper.COMPONENT_NAME_KEY, config.getComponentName())
                        .log("The lambda has not reported status within the specified timeout {} "
                                        + "and will be restarted immediately.",
                                config.getKeepAliveTimeout());
                // This marks the component as errored through the kernel, which is the path the
                // log message says leads to a restart.
                kernelWrapper.reportErrorFor(config.getComponentName(), new StatusTimeoutException());
            }
            logger.atDebug("complete-status-timer-task").kv("arn", config.getArn())
                    .kv(LAST_UPDATED_KEY, pinnedLambdaKeepAliveTask.getLastUpdated())
                    .kv("now", now).log();
        }, (long) (config.getKeepAliveTimeout().getSeconds() * LENIENT_PERCENTAGE),
                TimeUnit.SECONDS, this.clock.instant());
    }

    /**
     * Null for a lambda that has never been pinned.
     */
    void cancelKeepAliveTask() {
        if (this.pinnedLambdaKeepAliveTask != null) {
            this.pinnedLambdaKeepAliveTask.cancel();
        }
    }

    void cancelIdleInstanceRemovalTasks() {
        // Every timer is cancelled, but the entries stay in the map.
        idleInstanceRemovalTasks.values().forEach(ScheduledTask::cancel);
    }

    // If config is not pinned, desired instances number is based on queue size and
    // the max instances count of the config.
    // Otherwise, it should always be 1.
    private int desiredInstancesCount() {
        if (config.isPinned()) {
            return 1;
        }

        // maxInstancesCount must be nonzero. Example: a queue size of 10 and 4 instances give a
        // scale of 2; a queue size of 3 with 4 instances divides to 0, which is raised to 1.
        int scaleFactor = Math.max(config.getMaxQueueSize() / config.getMaxInstancesCount(), 1);
        int workItemCount = queue.size();

        // Ceiling division: 5 items with a scale of 2 give (5 + 1) / 2 = 3 instances, and an empty
        // queue wants 0.
        return workItemCount > 0 ? ((workItemCount + scaleFactor - 1) / scaleFactor) : 0;
    }
}
