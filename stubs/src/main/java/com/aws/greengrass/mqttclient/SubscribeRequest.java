// Stand-in for the host kernel: an MQTT subscription.
package com.aws.greengrass.mqttclient;

import java.util.function.Consumer;
import lombok.Builder;
import lombok.Value;
import software.amazon.awssdk.crt.mqtt.MqttMessage;

@Value
@Builder
public class SubscribeRequest {
    String topic;
    Consumer<MqttMessage> callback;
}
