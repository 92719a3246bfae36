// Stand-in for the host kernel: an MQTT message.
package software.amazon.awssdk.crt.mqtt;

import lombok.Value;

@Value
public class MqttMessage {
    String topic;
    byte[] payload;
}
