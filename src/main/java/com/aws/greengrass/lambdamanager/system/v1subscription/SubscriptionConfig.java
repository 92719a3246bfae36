/*
 * Immutable subscription entry that Jackson builds through the Lombok builder. toBuilder gives a
 * copy with single fields changed.
 */
package com.aws.greengrass.lambdamanager.system.v1subscription;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * One entry of the legacy router's subscriptions: messages from source on subject go to target.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class SubscriptionConfig {
    String id;
    String source;
    String subject;
    String target;
}
