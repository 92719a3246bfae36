/*
 * Runs a test host with several Lambda components and checks how LambdaManager turns their
 * configuration into LambdaConfig entries and WorkManager state. It also checks how the manager
 * follows later config edits and service removal. A second test checks that the HTTP server
 * answers on its published port while running and refuses connections once the host closes.
 */
package com.aws.greengrass.lambdamanager;

import com.aws.greengrass.dependency.State;
import com.aws.greengrass.lambdamanager.model.EventSource;
import com.aws.greengrass.lambdamanager.model.LambdaConfig;
import com.aws.greengrass.lambdamanager.model.LambdaConfigs;
import com.aws.greengrass.lifecyclemanager.Kernel;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aws.greengrass.lambdamanager.TestHost.arn;
import static com.aws.greengrass.lambdamanager.TestHost.config;
import static com.aws.greengrass.lambdamanager.TestHost.lambda;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LambdaManagerTest {
    private static final String ARN_A = arn("A");
    private static final String ARN_B = arn("B");

    @TempDir
    Path dir;

    @Test
    void GIVEN_lambda_components_WHEN_installed_and_changed_THEN_configs_follow() throws Exception {
        // B takes its ARN from the lifecycle setenv instead of a configuration key. It omits
        // maxQueueSize and statusTimeoutInSeconds, so defaults apply.
        String b = lambda("B", "'timeoutInSeconds': 10, 'pinned': false, 'maxInstancesCount': 3, "
                + "'maxIdleTimeInSeconds': 100", null)
                .replace("'lifecycle': {", "'lifecycle': {'setenv': {'AWS_GREENGRASS_LAMBDA_ARN': '" + ARN_B + "'}");
        // Each of the last three components lacks one required key and must be skipped with a log
        // line. The manager's own configuration sets getResultTimeoutInSecond to 7.
        String json = config(lambda("A", "'arn': '" + ARN_A + "', 'timeoutInSeconds': 3, 'pinned': true, "
                        + "'maxQueueSize': 5, 'statusTimeoutInSeconds': 30, "
                        + "'pubsubTopics': {'0': {'type': 'PUB_SUB', 'topic': 'a/b'}}", null), b,
                lambda("NoTimeout", "'arn': 'x', 'pinned': true", null),
                lambda("NoArn", "'timeoutInSeconds': 3, 'pinned': true", null),
                lambda("NoPinned", "'arn': 'y', 'timeoutInSeconds': 3", null))
                .replace("'com.aws.greengrass.lambdamanager.LambdaManager'",
                        "'com.aws.greengrass.lambdamanager.LambdaManager', 'configuration': "
                                + "{'getResultTimeoutInSecond': 7}");
        try (TestHost host = new TestHost(dir, json)) {
            LambdaConfigs configs = host.get(LambdaConfigs.class);
            WorkManager workManager = host.get(LambdaManager.class).getWorkManager();
            // For A, maxInstancesCount defaults to 1 and maxIdleTime follows the 3 s timeout.
            // keepAliveTimeout comes from statusTimeoutInSeconds, 30.
            assertEquals(Optional.of(new LambdaConfig(ARN_A, Duration.ofSeconds(3), true, 5, 1,
                    Duration.ofSeconds(3), Duration.ofSeconds(30), "A")), configs.lookupByService("A"));
            // For B, the queue defaults to 1000 and keep-alive to 60 s. maxIdleTime equals the 10
            // s timeout, even though maxIdleTimeInSeconds is 100.
            assertEquals(Optional.of(new LambdaConfig(ARN_B, Duration.ofSeconds(10), false, 1000, 3,
                    Duration.ofSeconds(10), Duration.ofSeconds(60), "B")), configs.lookupByService("B"));
            // Skipped components contribute no ARN.
            assertEquals(Set.of(ARN_A, ARN_B), workManager.listAllLambdaArns());
            assertEquals(Set.of(ARN_A), workManager.getEventSourceToLambdas()
                    .get(new EventSource(EventSource.Type.PUB_SUB, "a/b")));
            assertEquals(7, workManager.getGetResultTimeoutInSecond());
            host.assertLogged("missing timeout", "NoTimeout");
            host.assertLogged("missing ARN", "NoArn");
            host.assertLogged("missing pinned", "NoPinned");

            Kernel kernel = host.kernel;
            // Changing a timeout updates the running lambda's config in place, which is checked
            // right after the write.
            kernel.getConfig().lookup("services", "A", "configuration", "timeoutInSeconds").withValue(4);
            assertEquals(Duration.ofSeconds(4), workManager.getLambdas().get(ARN_A).getConfig().getTimeout());
            kernel.getConfig().lookup("services", LambdaManager.LAMBDA_MANAGER_SERVICE_NAME, "configuration",
                    "getResultTimeoutInSecond").withValue(9);
            assertEquals(9, workManager.getGetResultTimeoutInSecond());

            // Removing B's service topic drops both its config and its ARN.
            kernel.findServiceTopic("B").remove();
            assertFalse(configs.containsService("B"));
            assertEquals(Set.of(ARN_A), workManager.listAllLambdaArns());

            // An invalid event-source type makes A's whole config invalid, so A is removed rather
            // than kept with its old topics.
            kernel.getConfig().lookup("services", "A", "configuration", "pubsubTopics", "0", "type")
                    .withValue("BOGUS");
            assertFalse(configs.containsService("A"));
            assertEquals(Set.of(), workManager.listAllLambdaArns());
        }
    }

    @Test
    void GIVEN_plugin_WHEN_started_and_stopped_THEN_server_on_published_port_opens_and_closes()
            throws Exception {
        // This host is not in try-with-resources because it is closed explicitly before the port
        // is probed.
        TestHost host = new TestHost(dir, config(lambda("A", "'arn': '" + ARN_A + "', 'timeoutInSeconds': 3, "
                + "'pinned': true", null)));
        int port = host.port();
        assertEquals(State.RUNNING, host.get(LambdaManager.class).getState());
        // A GET for work without an auth token gets 401, which shows the server is answering on
        // that port.
        assertEquals(401, host.send("GET", TestHost.PREFIX + ARN_A + "/work", null).statusCode());
        host.close();
        // After close, connecting to the same loopback port is refused.
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port).close());
    }
}
