// Stand-in for the host kernel: a message on the local pub/sub.
package com.aws.greengrass.builtin.services.pubsub;

import lombok.Value;

@Value
public class PublishEvent {
    String topic;
    byte[] payload;
}
