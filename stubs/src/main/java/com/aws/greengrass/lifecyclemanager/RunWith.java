// Stand-in for the host kernel: the user and group a component runs with.
package com.aws.greengrass.lifecyclemanager;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class RunWith {
    String user;
    String group;
}
