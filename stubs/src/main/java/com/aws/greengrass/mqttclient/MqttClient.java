// Stand-in for the host kernel: an MQTT client with no cloud; it delivers its own publishes.
package com.aws.greengrass.mqttclient;

import com.aws.greengrass.logging.api.Logger;
import com.aws.greengrass.logging.impl.LogManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import software.amazon.awssdk.crt.mqtt.MqttMessage;

public class MqttClient {
    private final Logger logger = LogManager.getLogger(MqttClient.class);
    private final Map<String, Set<Consumer<MqttMessage>>> subscriptions = new ConcurrentHashMap<>();

    public void subscribe(SubscribeRequest request)
            throws ExecutionException, InterruptedException, TimeoutException {
        subscriptions.computeIfAbsent(request.getTopic(), t -> new CopyOnWriteArraySet<>()).add(request.getCallback());
    }

    public void unsubscribe(UnsubscribeRequest request)
            throws ExecutionException, InterruptedException, TimeoutException {
        subscriptions.computeIfPresent(request.getTopic(), (t, set) -> {
            set.remove(request.getCallback());
            return set.isEmpty() ? null : set;
        });
    }

    /**
     * Logs the message and hands it to each subscription whose filter matches.
     */
    public void publish(PublishRequest request) {
        logger.atInfo("mqtt-publish").kv("topic", request.getTopic()).kv("bytes", request.getPayload().length).log();
        MqttTopic topic = new MqttTopic(request.getTopic());
        MqttMessage message = new MqttMessage(request.getTopic(), request.getPayload());
        // No connection to AWS IoT Core is ever made. A publish reaches only callbacks subscribed
        // in this process, and they run synchronously on the publishing thread.
        subscriptions.forEach((filter, callbacks) -> {
            if (new MqttTopic(filter).isSupersetOf(topic)) {
                callbacks.forEach(c -> c.accept(message));
            }
        });
    }
}
