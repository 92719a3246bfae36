// Stand-in for the host kernel: an MQTT publish.
package com.aws.greengrass.mqttclient;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class PublishRequest {
    String topic;
    byte[] payload;
}
