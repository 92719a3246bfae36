/*
 * Routes messages sent to the router system lambda according to the subscription table. Deployment
 * configs are loaded into the RouteTable through loadSubscription. Each appendWork call then
 * decodes the client context to get the source and subject, checks the subject and payload size,
 * and looks up matching routes. It fans the payload out: cloud targets are published over MQTT
 * with the subject as topic, and lambda targets get an Event work item. The RouteTable is shared
 * state, so routes loaded earlier decide where later messages go.
 */
package com.aws.greengrass.lambdamanager.system;

import com.aws.greengrass.lambdamanager.BadRequestException;
import com.aws.greengrass.lambdamanager.LambdaNotFoundException;
import com.aws.greengrass.lambdamanager.WorkManager;
import com.aws.greengrass.lambdamanager.WorkQueueFullException;
import com.aws.greengrass.lambdamanager.model.ClientContext;
import com.aws.greengrass.lambdamanager.model.WorkItem;
import com.aws.greengrass.lambdamanager.system.v1subscription.InvalidConfigurationException;
import com.aws.greengrass.lambdamanager.system.v1subscription.InvalidMqttSubjectException;
import com.aws.greengrass.lambdamanager.system.v1subscription.Route;
import com.aws.greengrass.lambdamanager.system.v1subscription.RouteTable;
import com.aws.greengrass.lambdamanager.system.v1subscription.SubscriptionConfig;
import com.aws.greengrass.logging.api.Logger;
import com.aws.greengrass.logging.impl.LogManager;
import com.aws.greengrass.mqttclient.MqttClient;
import com.aws.greengrass.mqttclient.PublishRequest;
import com.aws.greengrass.util.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class RouterLambda implements SystemLambda {
    public static final String ROUTER_ARN = "arn:aws:lambda:::function:GGRouter";

    /**
     * The payload limit is checked against the raw byte array; 131_072 is 128 × 1024, so a
     * 131_073-byte message is rejected.
     */
    private static final int MAX_MQTT_MESSAGE_SIZE_IN_BYTES = 131_072;
    /**
     * Publish topics must be non-empty and contain no '+' or '#', so wildcards that subscriptions
     * allow are refused here: 'a/b' passes, 'a/+' fails.
     */
    private static final Pattern MQTT_PUBLISH_SUBJECT_REGEX
            = Pattern.compile("^[^+#]+$");

    private final Logger logger = LogManager.getLogger(RouterLambda.class);

    private final WorkManager workManager;
    private final MqttClient iotCoreClient;
    private final RouteTable routeTable;

    @Inject
    public RouterLambda(WorkManager workManager, MqttClient iotCoreClient, RouteTable routeTable) {
        this.workManager = workManager;
        this.iotCoreClient = iotCoreClient;
        this.routeTable = routeTable;
    }

    /**
     * Replaces the routes used by all later appendWork calls; RouteTable decides what happens to
     * the table on an invalid config.
     */
    public void loadSubscription(Map<String, SubscriptionConfig> configs) throws InvalidConfigurationException {
        routeTable.loadRoutesFromConfig(configs);
    }

    @Override
    public String appendWork(String source, byte[] message, String clientContext) throws BadRequestException {
        try {
            // Both the source and subject come from the custom map of the decoded context, not
            // from the method arguments; a decode failure surfaces as IOException and is turned
            // into a BadRequestException below.
            ClientContext context = ClientContext.fromBase64EncodedString(clientContext);
            String sourceLambda =
                    context.getCustom().get("source");
            if (sourceLambda == null) {
                throw new BadRequestException("Invalid ClientContext. Source is required.");
            }
            String subject =
                    context.getCustom().get("subject");
            // Checked before the size limit, so a message with both a bad subject and an oversized
            // payload reports the subject.
            validateSubject(subject);
            if (message.length > MAX_MQTT_MESSAGE_SIZE_IN_BYTES) {
                throw new BadRequestException(String.format(
                        "The message size %d exceeded the max allowed size of %d bytes. Message source: %s",
                        message.length,
                        MAX_MQTT_MESSAGE_SIZE_IN_BYTES,
                        sourceLambda));
            }
            List<Route> routes = routeTable.getRoutes(sourceLambda, subject);
            // An empty list means the message matches no subscription, and the call fails instead
            // of dropping the message silently.
            if (routes.isEmpty()) {
                throw new BadRequestException(
                        String.format("No subscription exists for the source %s and subject %s",
                        sourceLambda, subject));
            }
            // Each route is handled on its own: a failed lambda delivery is logged and the loop
            // continues, so one missing or full target does not stop delivery to the rest. Targets
            // of any other type are skipped.
            for (final Route r : routes) {
                if (r.getTargetType().equals(Route.ArnType.ArnTypeCloud)) {
                    PublishRequest request = PublishRequest.builder()
                            .topic(subject)
                            .payload(message).build();
                    iotCoreClient.publish(request);
                } else if (r.getTargetType().equals(Route.ArnType.ArnTypeLambda)) {
                    try {
                        // Queued as a fire-and-forget Event with the original encoded client
                        // context, so the target sees the same source and subject.
                        workManager.appendWorkToLambda(r.getTarget(), message, clientContext,
                                WorkItem.InvocationType.Event);
                    } catch (LambdaNotFoundException | WorkQueueFullException e) {
                        logger.atError("route-subscription-message")
                                .setCause(e)
                                .kv("", r.getTarget())
                                .kv("source", sourceLambda)
                                .log("Fail to deliver the work item to a lambda");
                    }
                }
            }
        } catch (IOException e) {
            throw new BadRequestException("Cannot deserialize ClientContext", e);
        }
        // A fresh id is returned on success; this class does not record it anywhere.
        return UUID.randomUUID().toString();
    }

    private void validateSubject(String subject) throws InvalidMqttSubjectException {
        if (Utils.isEmpty(subject)) {
            throw new InvalidMqttSubjectException("Length of topic needs to be greater than 0");
        }
        if (!MQTT_PUBLISH_SUBJECT_REGEX.matcher(subject).matches()) {
            throw new InvalidMqttSubjectException(
                    String.format("The publish topic %s is in invalid format", subject));
        }
    }
}
