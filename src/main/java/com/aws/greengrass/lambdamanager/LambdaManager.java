/*
 * Runs as a plugin service that keeps Lambda function settings in step with the kernel's service
 * configuration and hosts the local server that Lambda processes talk to. On install it subscribes
 * to the whole services namespace. At initialization it parses every service whose componentType
 * is Lambda; on later changes it reparses only the affected service, or reloads legacy
 * subscriptions when the router service changes. Parsed settings go into the shared LambdaConfigs
 * store and are handed to WorkManager, which is then pruned of any ARN no longer configured.
 * Startup begins DNS file sync, starts the server and writes its port into the setenv namespace at
 * the config root; shutdown stops both.
 */
package com.aws.greengrass.lambdamanager;

import com.amazon.aws.iot.greengrass.component.common.ComponentType;
import com.aws.greengrass.config.Node;
import com.aws.greengrass.config.Topic;
import com.aws.greengrass.config.Topics;
import com.aws.greengrass.dependency.ImplementsService;
import com.aws.greengrass.dependency.State;
import com.aws.greengrass.lambdamanager.model.EventSource;
import com.aws.greengrass.lambdamanager.model.LambdaConfig;
import com.aws.greengrass.lambdamanager.model.LambdaConfigs;
import com.aws.greengrass.lambdamanager.system.RouterLambda;
import com.aws.greengrass.lambdamanager.system.v1subscription.InvalidConfigurationException;
import com.aws.greengrass.lambdamanager.system.v1subscription.SubscriptionConfig;
import com.aws.greengrass.lifecyclemanager.Kernel;
import com.aws.greengrass.lifecyclemanager.PluginService;
import com.aws.greengrass.util.Coerce;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.AccessLevel;
import lombok.Getter;

@ImplementsService(name = LambdaManager.LAMBDA_MANAGER_SERVICE_NAME)
@Singleton
public class LambdaManager extends PluginService {
    public static final String LAMBDA_PUBSUB_TOPICS_MAP = "pubsubTopics";
    public static final String LAMBDA_TIMEOUT_KEY_SECONDS = "timeoutInSeconds";
    public static final String LAMBDA_PINNED_KEY = "pinned";
    public static final String LAMBDA_ARN_KEY = "arn";

    public static final String LAMBDA_PORT_ENV_VARIABLE_NAME = "AWS_GREENGRASS_LAMBDA_MESSAGE_PORT";
    public static final String LAMBDA_ARN_ENV_VARIABLE_NAME = "AWS_GREENGRASS_LAMBDA_ARN";
    // NOTE: Name of the service.
    public static final String LAMBDA_MANAGER_SERVICE_NAME = "aws.greengrass.LambdaManager";
    public static final String LEGACY_SUBSCRIPTION_ROUTER_NAME = "aws.greengrass.LegacySubscriptionRouter";
    public static final String SUBSCRIPTION_MAP = "subscriptions";

    /**
     * Seconds; pushed into WorkManager through the constructor's subscription when the key is
     * unset.
     */
    static final int DEFAULT_GET_RESULT_TIMEOUT_SEC = 60;
    static final String GET_RESULT_TIMEOUT_SEC = "getResultTimeoutInSecond";
    private static final String LAMBDA_MAX_QUEUE_SIZE_KEY = "maxQueueSize";
    private static final String LAMBDA_MAX_INSTANCES_COUNT_KEY = "maxInstancesCount";
    private static final String LAMBDA_MAX_IDLE_TIME_SECONDS = "maxIdleTimeInSeconds";
    private static final String LAMBDA_STATUS_TIMEOUT_SECONDS = "statusTimeoutInSeconds";
    /**
     * Case-insensitive property matching lets pubsub topic and subscription maps convert even when
     * their keys differ in case from the model fields.
     */
    private static final JsonMapper OBJECT_MAPPER =
            JsonMapper.builder().enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES).build();
    private static final int DEFAULT_MAX_QUEUE_SIZE = 1000;
    private static final int DEFAULT_MAX_INSTANCES_COUNT = 100;
    private static final int DEFAULT_INSTANCE_MAX_IDLE_TIME_SECONDS = 60; // 1 minute
    private static final int DEFAULT_LAMBDA_STATUS_TIMEOUT_SECONDS = 60; // 1 minute
    /**
     * Pinned Lambdas always get exactly this many instances, and any maxInstancesCount setting is
     * ignored for them.
     */
    private static final int PINNED_LAMBDA_INSTANCE_COUNT = 1;
    /**
     * Synced only when the path exists and is a symbolic link; see updateDnsSync.
     */
    static final Path DNS_RESOLV_CONFIG = Paths.get("/etc/resolv.conf");
    protected static final String POSSIBLE_LAMBDA_NAME = "possibleLambdaName";

    private static final String COMPONENT = "component";

    @Getter(AccessLevel.PACKAGE)
    private final WorkManager workManager;
    private final LambdaRequestHandler lambdaRequestHandler;
    private final Kernel kernel;
    private final RouterLambda routerLambda;
    private final FileSync fileSync;
    private LambdaServer server;
    private int port;
    private final LambdaConfigs lambdas;

    @Inject
    public LambdaManager(Topics topics, Kernel kernel, WorkManager workManager, LambdaRequestHandler lambdaRequestHandler,
                         RouterLambda routerLambda, FileSync fileSync, LambdaConfigs lambdas) {
        super(topics);
        this.kernel = kernel;
        this.workManager = workManager;
        this.lambdaRequestHandler = lambdaRequestHandler;
        // Each value of this key is passed to WorkManager, so the result timeout can change while
        // the service runs.
        topics.lookup(CONFIGURATION_CONFIG_KEY, GET_RESULT_TIMEOUT_SEC)
                .dflt(DEFAULT_GET_RESULT_TIMEOUT_SEC)
                .subscribe((why, newv) -> {
                    workManager.setGetResultTimeoutInSecond(Coerce.toInt(newv));
                });
        this.routerLambda = routerLambda;
        this.fileSync = fileSync;
        this.lambdas = lambdas;
    }

    @Override
    protected void install() {
        // One listener on the services namespace handles both the initial load and every later
        // edit; the why value selects the case.
        kernel.getConfig().findTopics(SERVICES_NAMESPACE_TOPIC).subscribe((why, topic) -> {
            switch (why) {
                // Full load parses all Lambda services, then the legacy subscriptions; a
                // subscription parse failure puts this service in an error state instead of
                // escaping the listener.
                case initialized:
                    loadAllLambdaConfigurations();
                    try {
                        reloadV1Subscription();
                    } catch (InvalidConfigurationException e) {
                        serviceErrored(e);
                    }
                    break;
                case childChanged:
                case childRemoved:
                case changed:
                case removed:
                    // An event with no topic names no service, so there is nothing to reparse.
                    if (topic == null) {
                        return;
                    }
                    String serviceName = Kernel.findServiceForNode(topic);
                    // Router changes only reload subscriptions and never touch Lambda configs.
                    if (LambdaManager.LEGACY_SUBSCRIPTION_ROUTER_NAME.equals(serviceName)) {
                        logger.atTrace()
                                .kv("what", why.name())
                                .kv("topic", topic.getFullName())
                                .kv("service", serviceName)
                                .log("Router configuration changed");
                        try {
                            reloadV1Subscription();
                        } catch (InvalidConfigurationException e) {
                            serviceErrored(e);
                        }
                        break;
                    }
                    Topics serviceTopic = kernel.findServiceTopic(serviceName);
                    // A non-Lambda service is skipped unless a config is already stored for it; it
                    // is then still processed so the stale config is removed, for example when its
                    // componentType changes or the service is deleted and serviceTopic is null.
                    if (!isLambdaService(serviceTopic)) {
                        if (!lambdas.containsService(serviceName)) {
                            break;
                        }
                    }
                    logger.atTrace()
                            .kv("what", why.name())
                            .kv("topic", topic.getFullName())
                            .kv("service", serviceName)
                            .log("Lambda configuration changed");
                    loadLambdaConfiguration(serviceTopic, serviceName);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Parses one service's configuration into a LambdaConfig, stores it and registers it with
     * WorkManager along with its pubsub event sources. Timeout, pinned and an ARN, taken from
     * either the configuration or the lifecycle setenv, are required; if any is missing, a
     * previously stored config is dropped, or else an error is logged.
     */
    protected void processLambdaConfig(Topics lambdaService, String serviceName) {
        // isLambdaService is false for null, so this returns for any missing or non-Lambda node,
        // and the code below can dereference lambdaService.
        if (lambdas.containsService(serviceName) && lambdaService == null || !isLambdaService(lambdaService)) {
            removeExistingService(serviceName);
            return;
        }
        Topics parameters = lambdaService.findInteriorChild(CONFIGURATION_CONFIG_KEY);
        if (parameters == null) {
            handleMissingConfig(serviceName, "Expected a lambda function but was missing configuration");
            return;
        }
        Topic timeoutTopic = parameters.findLeafChild(LambdaManager.LAMBDA_TIMEOUT_KEY_SECONDS);
        if (timeoutTopic == null) {
            handleMissingConfig(serviceName, "Expected a lambda function but was missing timeout");
            return;
        }
        Topic parameterArnTopic = parameters.findLeafChild(LambdaManager.LAMBDA_ARN_KEY);
        Topic setenvArnTopic = lambdaService.find("lifecycle", SETENV_CONFIG_NAMESPACE,
                LAMBDA_ARN_ENV_VARIABLE_NAME);
        // The configuration ARN is preferred further down; the setenv one is only a fallback.
        if (parameterArnTopic == null && setenvArnTopic == null) {
            handleMissingConfig(serviceName, "Expected a lambda function but was missing ARN");
            return;
        }
        Topic pinnedTopic = parameters.findLeafChild(LambdaManager.LAMBDA_PINNED_KEY);
        if (pinnedTopic == null) {
            handleMissingConfig(serviceName, "Expected a lambda function but was missing pinned");
            return;
        }
        Node pubsubTopics = parameters.findNode(LambdaManager.LAMBDA_PUBSUB_TOPICS_MAP);
        // A pubsubTopics leaf or an absent node yields no event sources rather than an error.
        Topics pubsubTopicsTopics = pubsubTopics instanceof Topics ? (Topics) pubsubTopics : null;
        try {
            int maxInstancesCount = DEFAULT_MAX_INSTANCES_COUNT;
            boolean pinned = Coerce.toBoolean(pinnedTopic);
            // Example: pinned true gives 1 instance even if maxInstancesCount is set; pinned false
            // with maxInstancesCount 5 gives 5, and with it unset gives 100.
            if (pinned) {
                maxInstancesCount = PINNED_LAMBDA_INSTANCE_COUNT;
            } else {
                // MaxInstances parameter is only allowed if lambda is "on-demand"
                Topic maxInstancesCountTopic = parameters.findLeafChild(LAMBDA_MAX_INSTANCES_COUNT_KEY);
                if (maxInstancesCountTopic != null) {
                    maxInstancesCount = Coerce.toInt(maxInstancesCountTopic);
                }
            }
            Duration maxIdleTime = Duration.ofSeconds(Coerce.toLong(
                    parameters.findOrDefault(DEFAULT_INSTANCE_MAX_IDLE_TIME_SECONDS, LAMBDA_MAX_IDLE_TIME_SECONDS)));
            Duration statusTimeout = Duration.ofSeconds(Coerce.toLong(
                    parameters.findOrDefault(DEFAULT_LAMBDA_STATUS_TIMEOUT_SECONDS, LAMBDA_STATUS_TIMEOUT_SECONDS)));
            String lambdaArn = Coerce.toString(parameterArnTopic == null ? setenvArnTopic : parameterArnTopic);
            Duration timeout = Duration.ofSeconds(Coerce.toLong(timeoutTopic));
            // If user set maxIdleTime higher than timeout, set maxIdleTime = timeout
            if (maxIdleTime.toMillis() > timeout.toMillis()) {
                maxIdleTime = timeout;
            }
            // Convert topics to POJO
            List<EventSource> eventSources = pubsubTopicsTopics == null
                    ? Collections.emptyList()
                    : new ArrayList<>(
                    OBJECT_MAPPER.convertValue(
                            pubsubTopicsTopics.toPOJO(), new TypeReference<Map<String, EventSource>>() {
                            }
                    ).values());
            // The pubsubTopics map keys were dropped above and only the EventSource values are
            // kept; the queue size falls back to 1000.
            int maxQueueSize = Coerce.toInt(parameters.findOrDefault(DEFAULT_MAX_QUEUE_SIZE,
                    LAMBDA_MAX_QUEUE_SIZE_KEY));
            LambdaConfig config =
                    new LambdaConfig(lambdaArn, timeout, pinned, maxQueueSize, maxInstancesCount, maxIdleTime,
                            statusTimeout, lambdaService.getName());
            // The store is what loadLambdaConfiguration compares WorkManager against when pruning
            // ARNs, and what the status-task methods look up.
            lambdas.add(config);

            workManager.putLambda(eventSources, config);
        } catch (IllegalArgumentException e) {
            logger.atError().setCause(e).kv("node", pubsubTopicsTopics)
                    .kv(LambdaManager.POSSIBLE_LAMBDA_NAME, lambdaService.getName())
                    .log("Failed to parse lambda topics parameter");
            removeExistingService(serviceName);
            return;
        }
    }

    /**
     * Finds the running Lambda through the service's stored ARN and restarts its keep-alive task;
     * a missing config or Lambda is logged at debug and ignored.
     */
    void resetStatusTask(String serviceName) {
        logger.atDebug().kv(COMPONENT,serviceName).log("Reset status task");
        Optional<LambdaConfig> config = lambdas.lookupByService(serviceName);
        if (!config.isPresent()) {
            logger.atDebug().kv(COMPONENT,serviceName)
                    .log("No configuration found for lambda service. Cannot reset status task");
            return;
        }

        Lambda lambda = workManager.getLambdas().get(config.get().getArn());
        if (lambda == null) {
            logger.atDebug().kv(COMPONENT,config.get().getComponentName())
                    .log("No lambda found. Cannot reset status task");
            return;
        }
        lambda.resetKeepAliveTask();
    }

    /**
     * Same lookup as resetStatusTask, but stops the keep-alive task instead.
     */
    void cancelStatusTask(String serviceName) {
        logger.atDebug().kv(COMPONENT,serviceName).log("Cancel status task");
        Optional<LambdaConfig> config = lambdas.lookupByService(serviceName);
        if (!config.isPresent()) {
            logger.atDebug().kv(COMPONENT,serviceName)
                    .log("No configuration found for lambda service. Cannot cancel status task");
            return;
        }

        Lambda lambda = workManager.getLambdas().get(config.get().getArn());
        if (lambda == null) {
            logger.atDebug().kv(COMPONENT, config.get().getComponentName())
                    .log("No lambda found. Cannot cancel status task");
            return;
        }
        lambda.cancelKeepAliveTask();
    }

    /**
     * Returns true only if a config was stored for the service, which lets handleMissingConfig
     * stay quiet for services that used to be valid.
     */
    private boolean removeExistingService(String serviceName) {
        Optional<LambdaConfig> config = lambdas.remove(serviceName);
        if (config.isPresent()) {
            logger.atDebug().kv(COMPONENT,config.get().getComponentName())
                    .log("Configuration for the lambda is missing");
            return true;
        }
        return false;
    }

    /**
     * An error is logged only when no earlier config existed: a first bad definition is reported,
     * while an edit that breaks an existing Lambda just removes it with a debug log.
     */
    private void handleMissingConfig(String serviceName, String message) {
        if (removeExistingService(serviceName)) {
            return;
        }
        logger.atError().kv(POSSIBLE_LAMBDA_NAME, serviceName).log(message);
    }

    /**
     * An absent subscriptions node loads an empty map, clearing all routes. A parse failure is
     * logged and rethrown as InvalidConfigurationException so the caller can mark the service
     * errored.
     */
    private void reloadV1Subscription() throws InvalidConfigurationException {
        Node subscriptionParam = kernel.getConfig()
                .findNode(SERVICES_NAMESPACE_TOPIC,
                        LEGACY_SUBSCRIPTION_ROUTER_NAME,
                        CONFIGURATION_CONFIG_KEY,
                        SUBSCRIPTION_MAP);
        if (subscriptionParam == null) {
            routerLambda.loadSubscription(Collections.emptyMap());
        } else {
            try {
                Map<String, SubscriptionConfig> configs = OBJECT_MAPPER.convertValue(
                        ((Topics) subscriptionParam).toPOJO(),
                        new TypeReference<Map<String, SubscriptionConfig>>() {
                        });
                routerLambda.loadSubscription(configs);
            } catch (IllegalArgumentException e) {
                logger.atError().kv("node", subscriptionParam.getFullName())
                        .kv("value", subscriptionParam)
                        .log("Fail to parse topic parameter");
                throw new InvalidConfigurationException("Could not parse subscriptions", e);
            }
        }
    }

    /**
     * Reparses one service, then removes from WorkManager every ARN missing from the store; for
     * example, with WorkManager holding A and B and only A configured, B is removed.
     */
    private void loadLambdaConfiguration(Topics service, String serviceName) {
        processLambdaConfig(service, serviceName);
        Set<String> allArns = workManager.listAllLambdaArns();
        Set<String> configuredArns = lambdas.values().stream()
                .map(LambdaConfig::getArn).collect(Collectors.toSet());
        allArns.removeAll(configuredArns);
        allArns.forEach(workManager::removeLambda);
    }

    private void loadAllLambdaConfigurations() {
        // Leaf nodes and non-Lambda services are skipped, and each Lambda service is parsed under
        // its own node name.
        kernel.getConfig().findTopics(SERVICES_NAMESPACE_TOPIC).forEach(n -> {
            if (!(n instanceof Topics)) {
                return;
            }
            Topics service = (Topics) n;
            if (!isLambdaService(service)) {
                return;
            }
            processLambdaConfig(service, service.getName());
        });
    }

    @Override
    protected void startup() throws InterruptedException {
        updateDnsSync();
        // Start lambda server
        server = new LambdaServer(lambdaRequestHandler);
        // The port is known only after the server starts, and it is published as an environment
        // variable value in the setenv namespace.
        port = server.startup();
        Topic portTopic = this.config.getRoot()
                .lookup(SETENV_CONFIG_NAMESPACE, LAMBDA_PORT_ENV_VARIABLE_NAME);
        portTopic.withValue(port);
        reportState(State.RUNNING);
    }

    @Override
    protected void shutdown() throws InterruptedException {
        // server is still null if startup never reached the point of creating it.
        if (server != null) {
            server.shutdown();
        }

        fileSync.stop();
    }

    /**
     * Stops any previous sync, then watches the directory that holds resolv.conf for that file
     * name. Does nothing when the file is absent or is not a symbolic link.
     */
    private synchronized void updateDnsSync() {
        if (Files.exists(DNS_RESOLV_CONFIG) && Files.isSymbolicLink(DNS_RESOLV_CONFIG)) {
            fileSync.stop();
            // Sync resolv.conf
            logger.atInfo("sync-dns-config").kv("source", DNS_RESOLV_CONFIG).log();
            fileSync.start(DNS_RESOLV_CONFIG.getParent(), DNS_RESOLV_CONFIG.getFileName().toString());
        }
    }

    /**
     * Compares componentType case-insensitively with the Lambda type name, so lambda and LAMBDA
     * both match; a null node or a missing key cannot match.
     */
    private static boolean isLambdaService(Topics serviceNode) {
        if (serviceNode == null) {
            return false;
        }

        String type = Coerce.toString(serviceNode.findLeafChild("componentType"));
        return ComponentType.LAMBDA.name().equalsIgnoreCase(type);
    }
}
