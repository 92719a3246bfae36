// Stand-in for the host kernel: two values.
package com.aws.greengrass.util;

import lombok.Value;

@Value
public class Pair<L, R> {
    L left;
    R right;
}
