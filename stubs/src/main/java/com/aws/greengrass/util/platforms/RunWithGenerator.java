// Stand-in for the host kernel: works out the user and group of a service.
package com.aws.greengrass.util.platforms;

import com.aws.greengrass.config.Topics;
import com.aws.greengrass.lifecyclemanager.RunWith;
import com.aws.greengrass.util.DeviceConfiguration;

import java.util.Optional;

public interface RunWithGenerator {
    Optional<RunWith> generate(DeviceConfiguration device, Topics serviceConfig);
}
