/*
 * Covers the message paths into lambdas. These are pub/sub and IoT Core topics configured as event
 * sources, the legacy subscription router lambda that fans a message out to the cloud and to other
 * lambdas, and the secret manager system lambda. A last test feeds RouteTable and RouterLambda
 * invalid subscriptions and messages and checks which exception each one raises. The local config
 * adds s-token and t-token, so a lambda's worker token is its lower-cased name plus -token.
 */
package com.aws.greengrass.lambdamanager;

import com.aws.greengrass.builtin.services.pubsub.PubSubIPCEventStreamAgent;
import com.aws.greengrass.lambdamanager.system.RouterLambda;
import com.aws.greengrass.lambdamanager.system.SecretManagerLambda;
import com.aws.greengrass.lambdamanager.system.v1subscription.InvalidConfigurationException;
import com.aws.greengrass.lambdamanager.system.v1subscription.InvalidMqttSubjectException;
import com.aws.greengrass.lambdamanager.system.v1subscription.RouteTable;
import com.aws.greengrass.lambdamanager.system.v1subscription.SubscriptionConfig;
import com.aws.greengrass.mqttclient.MqttClient;
import com.aws.greengrass.mqttclient.PublishRequest;
import com.aws.greengrass.mqttclient.SubscribeRequest;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import software.amazon.awssdk.crt.mqtt.MqttMessage;

import static com.aws.greengrass.lambdamanager.LambdaRequestHandler.HEADER_AUTH_TOKEN;
import static com.aws.greengrass.lambdamanager.LambdaRequestHandler.HEADER_CLIENT_CONTEXT;
import static com.aws.greengrass.lambdamanager.LambdaRequestHandler.HEADER_INVOCATION_ID;
import static com.aws.greengrass.lambdamanager.TestHost.PREFIX;
import static com.aws.greengrass.lambdamanager.TestHost.arn;
import static com.aws.greengrass.lambdamanager.TestHost.config;
import static com.aws.greengrass.lambdamanager.TestHost.lambda;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Event sources, the legacy subscription router and the secret system lambda.
 */
class MessagingTest {
    private static final String ROUTER = "aws.greengrass.LegacySubscriptionRouter";

    @TempDir
    Path dir;

    private static String pinned(String name, String topics) {
        return lambda(name, "'arn': '" + arn(name) + "', 'pinned': true, 'timeoutInSeconds': 30, "
                + "'pubsubTopics': {" + topics + "}", null);
    }

    private static String context(String custom) {
        // Builds the base64 client context a lambda sees, of the form {"custom":{...}} with the
        // given entries inside.
        return Base64.getEncoder().encodeToString(("{\"custom\":{" + custom + "}}").getBytes(StandardCharsets.UTF_8));
    }

    private static String config(String... services) {
        return TestHost.config(services).replace("'caller-token': 'Caller'",
                "'caller-token': 'Caller', 's-token': 'S', 't-token': 'T'");
    }

    private static HttpResponse<String> takeWork(TestHost host, String name) throws Exception {
        return host.send("GET", PREFIX + arn(name) + "/work", null, HEADER_AUTH_TOKEN,
                name.toLowerCase() + "-token");
    }

    /**
     * Reads a lambda's current queue length straight from WorkManager.
     */
    private static int queued(TestHost host, String name) {
        return host.get(LambdaManager.class).getWorkManager().getLambdas().get(arn(name)).getQueueSize();
    }

    @Test
    void GIVEN_lambdas_with_event_sources_WHEN_messages_arrive_THEN_event_work_until_unsubscribed()
            throws Exception {
        try (TestHost host = new TestHost(dir, config(
                pinned("S", "'0': {'type': 'PUB_SUB', 'topic': 'local/t'}, "
                        + "'1': {'type': 'IOT_CORE', 'topic': 'sensors/+/temp'}"),
                pinned("T", "'0': {'type': 'PUB_SUB', 'topic': 'local/t'}, "
                        + "'1': {'type': 'PUB_SUB', 'topic': 'sensors/a/temp'}")))) {
            PubSubIPCEventStreamAgent pubsub = host.get(PubSubIPCEventStreamAgent.class);
            MqttClient mqtt = host.get(MqttClient.class);
            // One local publish on local/t reaches both lambdas, and each client context records
            // the subject.
            pubsub.publish("local/t", "p1".getBytes());
            for (String name : List.of("S", "T")) {
                HttpResponse<String> work = takeWork(host, name);
                assertEquals("p1", work.body());
                assertEquals(context("\"subject\":\"local/t\""), work.headers().firstValue(HEADER_CLIENT_CONTEXT).get());
            }
            // S's MQTT wildcard sensors/+/temp matches, but T's pub/sub topic sensors/a/temp does
            // not see an IoT Core publish, so T's queue stays empty.
            mqtt.publish(PublishRequest.builder().topic("sensors/a/temp").payload("p2".getBytes()).build());
            HttpResponse<String> work = takeWork(host, "S");
            assertEquals("p2", work.body());
            assertEquals(context("\"subject\":\"sensors/a/temp\""), work.headers().firstValue(HEADER_CLIENT_CONTEXT).get());
            assertEquals(0, queued(host, "T"));

            // Removing S's IoT Core source and all of T's sources stops those deliveries. p3 is
            // dropped and only p4 lands in S's queue.
            host.kernel.getConfig().findNode("services", "S", "configuration", "pubsubTopics", "1").remove();
            host.kernel.getConfig().findNode("services", "T", "configuration", "pubsubTopics").remove();
            mqtt.publish(PublishRequest.builder().topic("sensors/a/temp").payload("p3".getBytes()).build());
            pubsub.publish("local/t", "p4".getBytes());
            assertEquals(1, queued(host, "S"));
            assertEquals(0, queued(host, "T"));
            assertEquals("p4", takeWork(host, "S").body());

            // With no sources left, publishing queues nothing and is not logged as unmatched.
            host.kernel.getConfig().findNode("services", "S", "configuration", "pubsubTopics", "0").remove();
            pubsub.publish("local/t", "p5".getBytes());
            assertEquals(0, queued(host, "S"));
            assertFalse(host.logged("No lambda subscribes"));
        }
    }

    @Test
    void GIVEN_subscriptions_WHEN_lambda_posts_to_router_THEN_routed_to_cloud_and_lambda() throws Exception {
        // s1 sends a/b from S to the cloud; s2 sends any a/+ subject from S to T.
        String subscriptions = "'" + ROUTER + "': {'configuration': {'subscriptions': {"
                + "'s1': {'id': 's1', 'source': 'component:S', 'subject': 'a/b', 'target': 'cloud'}, "
                + "'s2': {'id': 's2', 'source': 'component:S', 'subject': 'a/+', 'target': 'component:T'}}}}";
        try (TestHost host = new TestHost(dir, config(pinned("S", ""), pinned("T", ""), subscriptions))) {
            List<MqttMessage> cloud = new CopyOnWriteArrayList<>();
            host.get(MqttClient.class).subscribe(SubscribeRequest.builder().topic("#").callback(cloud::add).build());
            String routed = context("\"source\":\"" + arn("S") + "\",\"subject\":\"a/b\"");
            // One routed message reaches both the cloud under its subject and T's work queue with
            // the same client context.
            assertEquals(202, route(host, routed).statusCode());
            assertEquals(1, cloud.size());
            assertEquals("a/b", cloud.get(0).getTopic());
            assertEquals("m", new String(cloud.get(0).getPayload()));
            HttpResponse<String> work = takeWork(host, "T");
            assertEquals("m", work.body());
            assertEquals(routed, work.headers().firstValue(HEADER_CLIENT_CONTEXT).get());

            // A missing source, a wildcard subject and a subject without a matching subscription
            // are each refused with 400, and nothing further reaches the cloud.
            assertEquals(400, route(host, context("\"subject\":\"a/b\"")).statusCode());
            assertEquals(400, route(host, context("\"source\":\"" + arn("S") + "\",\"subject\":\"a/#\"")).statusCode());
            assertEquals(400, route(host, context("\"source\":\"" + arn("S") + "\",\"subject\":\"x/y\"")).statusCode());
            assertEquals(1, cloud.size());

            // Writes s3 one key at a time by reusing the last path slot. The unknown source
            // component:X makes the manager service error with InvalidConfigurationException.
            String[] s3 = {"services", ROUTER, "configuration", "subscriptions", "s3", ""};
            for (String[] kv : new String[][]{{"target", "cloud"}, {"subject", "a/b"}, {"source", "component:X"}}) {
                s3[5] = kv[0];
                host.kernel.getConfig().lookup(s3).withValue(kv[1]);
            }
            host.assertLogged("service-errored", LambdaManager.LAMBDA_MANAGER_SERVICE_NAME,
                    "InvalidConfigurationException");
        }
    }

    private static HttpResponse<String> route(TestHost host, String clientContext) throws Exception {
        return host.invoke(RouterLambda.ROUTER_ARN, "Event", "m", HEADER_CLIENT_CONTEXT, clientContext);
    }

    @Test
    void GIVEN_secret_service_WHEN_lambda_asks_for_secret_THEN_result_holds_its_answer() throws Exception {
        // The secret service holds one secret, db with value pw, which the RequestResponse result
        // returns together with the SecretId.
        String secrets = "'aws.greengrass.SecretManager': {'class': "
                + "'com.aws.greengrass.secretmanager.SecretManagerService', 'configuration': "
                + "{'secrets': {'db': 'pw'}}}";
        try (TestHost host = new TestHost(dir, config(secrets))) {
            HttpResponse<String> call = host.invoke(SecretManagerLambda.SECRET_MANAGER_ARN, "RequestResponse",
                    "{\"SecretId\":\"db\"}");
            assertEquals(200, call.statusCode());
            HttpResponse<String> result = host.send("GET", PREFIX + SecretManagerLambda.SECRET_MANAGER_ARN, null,
                    HEADER_AUTH_TOKEN, "caller-token", HEADER_INVOCATION_ID,
                    call.headers().firstValue(HEADER_INVOCATION_ID).get());
            assertEquals("{\"SecretId\":\"db\",\"SecretString\":\"pw\"}", result.body());
        }
    }

    @Test
    void GIVEN_bad_subscriptions_or_router_messages_WHEN_checked_THEN_rejected() throws Exception {
        try (TestHost host = new TestHost(dir, config(pinned("S", "")))) {
            RouteTable table = host.get(RouteTable.class);
            // 257 characters, over the subject length limit.
            String tooLong = "a".repeat(257);
            // Each row gives a source, subject and target, plus the expected cause class name.
            // Misplaced or partial-level wildcards, nine levels and overlong subjects are bad
            // subjects. Malformed ARNs, a non-lambda service, extra qualifiers and a source
            // without the component: prefix are bad ARNs. Well-formed references that match no
            // configured lambda are not found.
            String[][] rejected = {
                    {"component:S", "a/#/b", "cloud", "InvalidMqttSubjectException"},
                    {"component:S", "a+/b", "cloud", "InvalidMqttSubjectException"},
                    {"component:S", "a/b#", "cloud", "InvalidMqttSubjectException"},
                    {"component:S", "1/2/3/4/5/6/7/8/9", "cloud", "InvalidMqttSubjectException"},
                    {"component:S", tooLong, "cloud", "InvalidMqttSubjectException"},
                    {"component:S", "a", "not-an-arn", "InvalidArnException"},
                    {"component:S", "a", "arn:aws:lambda:us-east-1:1:function:", "InvalidArnException"},
                    {"component:S", "a", "arn:aws:lambda:us-east-1:1:function:f:1:2", "InvalidArnException"},
                    {"component:S", "a", "arn:aws:s3:us-east-1:1:function:f", "InvalidArnException"},
                    {"S", "a", "cloud", "InvalidArnException"},
                    {"component:S", "a", "arn:aws:lambda:::function:f", "LambdaNotFoundException"},
                    {"component:S", "a", "arn:aws-cn:lambda:cn-north-1:1:function:f:$LATEST", "LambdaNotFoundException"},
                    {"component:Nobody", "a", "cloud", "LambdaNotFoundException"}};
            for (String[] r : rejected) {
                InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () ->
                        table.loadRoutesFromConfig(Map.of("x", sub(r[0], r[1], r[2]))), String.join(" ", r));
                // The configuration exception wraps the specific failure as its cause.
                assertEquals(r[3], e.getCause().getClass().getSimpleName(), String.join(" ", r));
            }

            // A $aws prefix lets nine levels pass. +/b/# matches both a/b/c and a/b/c/d.
            table.loadRoutesFromConfig(Map.of("1", sub("component:S", "$aws/1/2/3/4/5/6/7/8", "cloud"),
                    "2", sub("component:S", "+/b/#", arn("S"))));
            assertEquals(1, table.getRoutes(arn("S"), "$aws/1/2/3/4/5/6/7/8").size());
            assertEquals(1, table.getRoutes(arn("S"), "a/b/c/d").size());
            assertEquals(1, table.getRoutes(arn("S"), "a/b/c").size());

            RouterLambda router = host.get(RouterLambda.class);
            String source = "\"source\":\"" + arn("S") + "\",";
            // 131073 bytes is one byte over 128 KiB and is refused as a bad request.
            assertThrows(BadRequestException.class, () -> router.appendWork("S",
                    new byte[131_073], context(source + "\"subject\":\"a/b/c\"")));
            // Router messages need a concrete, non-empty subject. Empty and wildcard subjects fail
            // as invalid subjects, and an undecodable client context fails as a bad request.
            assertThrows(InvalidMqttSubjectException.class, () -> router.appendWork("S", new byte[1],
                    context(source + "\"subject\":\"\"")));
            assertThrows(InvalidMqttSubjectException.class, () -> router.appendWork("S", new byte[1],
                    context(source + "\"subject\":\"a/+/c\"")));
            assertThrows(BadRequestException.class, () -> router.appendWork("S", new byte[1], "%%%"));
        }
    }

    private static SubscriptionConfig sub(String source, String subject, String target) {
        return SubscriptionConfig.builder().id("x").source(source).subject(subject).target(target).build();
    }
}
