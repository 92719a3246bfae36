/*
 * Bad-request error for an empty or malformed MQTT topic, raised both when subscriptions are
 * loaded and when messages are routed.
 */
package com.aws.greengrass.lambdamanager.system.v1subscription;

import com.aws.greengrass.lambdamanager.BadRequestException;

@SuppressWarnings("PMD.MissingSerialVersionUID")
public class InvalidMqttSubjectException extends BadRequestException {
    @SuppressWarnings("PMD.ImmutableField")
    static final long serialVersionUID = -3387516993124229948L;
    public InvalidMqttSubjectException(String msg) {
        super(msg);
    }
}
