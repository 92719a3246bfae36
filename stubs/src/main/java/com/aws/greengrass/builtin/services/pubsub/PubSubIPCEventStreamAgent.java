// Stand-in for the host kernel: the local pub/sub, delivering to each subscriber of a topic.
package com.aws.greengrass.builtin.services.pubsub;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

public class PubSubIPCEventStreamAgent {
    private final Map<String, Set<Consumer<PublishEvent>>> listeners = new ConcurrentHashMap<>();

    public void subscribe(String topic, Consumer<PublishEvent> callback, String serviceName) {
        listeners.computeIfAbsent(topic, t -> new CopyOnWriteArraySet<>()).add(callback);
    }

    public void unsubscribe(String topic, Consumer<PublishEvent> callback, String serviceName) {
        listeners.computeIfPresent(topic, (t, set) -> {
            set.remove(callback);
            return set.isEmpty() ? null : set;
        });
    }

    public void publish(String topic, byte[] payload) {
        listeners.getOrDefault(topic, Set.of()).forEach(c -> c.accept(new PublishEvent(topic, payload)));
    }
}
