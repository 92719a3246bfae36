/*
 * Immutable resolved subscription. Its source and target each carry an ArnType that marks them as
 * the cloud or as a Lambda.
 */
package com.aws.greengrass.lambdamanager.system.v1subscription;

import lombok.Value;

/**
 * A subscription with its source and target resolved to ARNs of a known type.
 */
@Value
public class Route {
    String id;
    String source;
    ArnType sourceType;
    String subject;
    String target;
    ArnType targetType;

    public enum ArnType {
        ArnTypeCloud, ArnTypeLambda
    }
}
