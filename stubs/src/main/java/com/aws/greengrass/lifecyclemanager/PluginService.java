// Stand-in for the host kernel: a service that runs inside the host's process.
package com.aws.greengrass.lifecyclemanager;

import com.aws.greengrass.config.Topics;

public class PluginService extends GreengrassService {
    public PluginService(Topics topics) {
        super(topics);
    }
}
