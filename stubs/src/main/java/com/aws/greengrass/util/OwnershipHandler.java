// Stand-in for the host kernel: ownership of a component's folders is only logged here.
package com.aws.greengrass.util;

import com.aws.greengrass.componentmanager.models.ComponentIdentifier;
import com.aws.greengrass.lifecyclemanager.RunWith;
import com.aws.greengrass.logging.api.Logger;
import com.aws.greengrass.logging.impl.LogManager;

import java.io.IOException;

public class OwnershipHandler {
    private final Logger logger = LogManager.getLogger(OwnershipHandler.class);

    public void updateOwner(ComponentIdentifier component, RunWith runWith) throws IOException {
        logger.atDebug("update-owner").kv("component", component.getName()).kv("user", runWith.getUser())
                .kv("group", runWith.getGroup()).log();
    }
}
