// Stand-in for the host kernel: a component's name and version.
package com.aws.greengrass.componentmanager.models;

import com.aws.greengrass.config.Topics;
import com.aws.greengrass.util.Coerce;
import lombok.Value;

@Value
public class ComponentIdentifier {
    String name;
    String version;

    public static ComponentIdentifier fromServiceTopics(Topics service) {
        return new ComponentIdentifier(service.getName(), Coerce.toString(service.find("version")));
    }
}
