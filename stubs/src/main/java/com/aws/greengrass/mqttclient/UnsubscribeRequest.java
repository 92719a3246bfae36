// Stand-in for the host kernel: the end of an MQTT subscription.
package com.aws.greengrass.mqttclient;

import java.util.function.Consumer;
import lombok.Builder;
import lombok.Value;
import software.amazon.awssdk.crt.mqtt.MqttMessage;

@Value
@Builder
public class UnsubscribeRequest {
    String topic;
    Consumer<MqttMessage> callback;
}
