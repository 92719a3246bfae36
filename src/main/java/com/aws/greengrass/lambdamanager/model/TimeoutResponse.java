/*
 * Value serialized as the result body of a timed-out call, e.g. {"message":"Work processing
 * timeout"}.
 */
package com.aws.greengrass.lambdamanager.model;

import lombok.Value;

/**
 * The result body given for a work item that timed out.
 */
@Value
public class TimeoutResponse {
    String message;
}
