/*
 * Names one event-source topic and says whether it comes from local pub/sub or from IoT Core.
 * Lombok value equality lets it serve as a map key for the lambdas it feeds.
 */
package com.aws.greengrass.lambdamanager.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A topic that feeds a Lambda, on the local pub/sub or on MQTT.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventSource {
    private Type type;
    private String topic;

    public enum Type {
        PUB_SUB, IOT_CORE
    }
}
