/*
 * Immutable record of one queued invocation: its id, raw payload, client-context text, and whether
 * the caller waits for a result.
 */
package com.aws.greengrass.lambdamanager.model;

import lombok.Value;

/**
 * One invocation waiting for, or taken by, a Lambda worker.
 */
@Value
public class WorkItem {
    String invocationId;
    byte[] payload;
    String clientContext;
    InvocationType invocationType;

    public enum InvocationType {
        Event, RequestResponse
    }
}
