// Stand-in for the host kernel: the kinds of component.
package com.amazon.aws.iot.greengrass.component.common;

public enum ComponentType {
    LAMBDA
}
