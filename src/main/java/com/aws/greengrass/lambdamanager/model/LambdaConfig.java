/*
 * Immutable Lombok value holding one Lambda component's settings. Because equals compares every
 * field, tests can assert a whole parsed config at once.
 */
package com.aws.greengrass.lambdamanager.model;

import java.time.Duration;

import lombok.Value;

/**
 * The settings of one Lambda component, compared by value.
 */
@Value
public class LambdaConfig {
    String arn;
    Duration timeout;
    boolean pinned;
    int maxQueueSize;
    int maxInstancesCount;
    Duration maxIdleTime;
    Duration keepAliveTimeout;
    String componentName;
}
