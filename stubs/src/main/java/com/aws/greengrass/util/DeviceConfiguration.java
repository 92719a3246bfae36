// Stand-in for the host kernel: the host's own settings.
package com.aws.greengrass.util;

import com.aws.greengrass.lifecyclemanager.Kernel;
import com.aws.greengrass.lifecyclemanager.GreengrassService;
import javax.inject.Inject;

public class DeviceConfiguration {
    private final Kernel kernel;

    @Inject
    public DeviceConfiguration(Kernel kernel) {
        this.kernel = kernel;
    }

    public String getNucleusComponentName() {
        // This name is fixed here. The host kernel finds its own component's name in its
        // configuration.
        return "aws.greengrass.Nucleus";
    }

    /**
     * The host's default user:group, from its configuration.runWithDefault.posixUser.
     */
    public String getDefaultPosixUser() {
        return Coerce.toString(kernel.getConfig().find(GreengrassService.SERVICES_NAMESPACE_TOPIC,
                getNucleusComponentName(), GreengrassService.CONFIGURATION_CONFIG_KEY, "runWithDefault",
                "posixUser"));
    }
}
