/*
 * Immutable outcome a worker posts for one invocation id. funcError carries values such as Handled
 * or Unhandled.
 */
package com.aws.greengrass.lambdamanager.model;

import lombok.Value;

/**
 * The output of an invocation, and the function error if there was one.
 */
@Value
public class WorkResult {
    String invocationId;
    byte[] output;
    String funcError;
}
