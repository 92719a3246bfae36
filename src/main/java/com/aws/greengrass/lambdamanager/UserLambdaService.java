package com.aws.greengrass.lambdamanager;

import com.aws.greengrass.componentmanager.models.ComponentIdentifier;
import com.aws.greengrass.config.Topic;
import com.aws.greengrass.config.Topics;
import com.aws.greengrass.dependency.State;
import com.aws.greengrass.lifecyclemanager.GenericExternalService;
import com.aws.greengrass.lifecyclemanager.GreengrassService;
import com.aws.greengrass.lifecyclemanager.Kernel;
import com.aws.greengrass.lifecyclemanager.RunWith;
import com.aws.greengrass.logging.api.Logger;
import com.aws.greengrass.util.Coerce;
import com.aws.greengrass.util.Exec;
import com.aws.greengrass.util.platforms.Platform;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.inject.Inject;

import lombok.Getter;

import org.slf4j.event.Level;

/**
 * The base instance (id 0) owns the instance map, the idle pool and the id counter. Numbered
 * instances delegate registry and user lookups to it.
 */
public class UserLambdaService extends GenericExternalService {
    public static final String INSTANCES_NAMESPACE_KEY = "_instances";
    protected static final int BASE_INSTANCE_ID = 0;
    static final String LAMBDA_LINUX_PROCESS_PARAMS_ENV_VAR
            = "AWS_GREENGRASS_LAMBDA_LINUX_PROCESS_PARAMS";
    static final String LAMBDA_WORKER_ID = "AWS_GREENGRASS_LAMBDA_WORKER_ID";
    static final String DNS_DIR = "work/dns";
    static final RunWith SUPER_USER = RunWith.builder().user(Platform.getInstance().getPrivilegedUser())
            .group(Platform.getInstance().getPrivilegedGroup()).build();
    private static final String STREAM_MANAGER_SERVICE_NAME = "aws.greengrass.StreamManager";
    private static final String STREAM_MANAGER_PORT_KEY = "port";
    private static final String STREAM_MANAGER_PORT_ENV_VAR_NAME = "STREAM_MANAGER_SERVER_PORT";
    @Getter
    private final int instanceId;
    private final UserLambdaService baseInstance;
    @Inject
    protected Kernel kernel;
    @Inject
    protected FileSync fileSync;
    protected AtomicInteger lastInstanceId;
    private LogHandler logHandler;
    @Inject
    private ExecutorService executorService;
    private Path logPath;
    private Map<Integer, UserLambdaService> instances;
    private RunWith lambdaUser;
    private RunWith componentPathOwner = null;
    private Path dnsPath;
    private Set<UserLambdaService> idlingInstances = null;

    @Inject
    LambdaManager lambdaManager;

    /**
     * Constructor for System Lambda.
     *
     * @param topics the configuration coming from the nucleus
     */
    public UserLambdaService(Topics topics) {
        this(topics, Platform.getInstance());
    }

    /**
     * Constructor for base UserLambdaService or as base for instanced services.
     *
     * @param topics   the configuration coming from the nucleus
     * @param platform platform
     */
    /* package */ UserLambdaService(Topics topics, Platform platform) {
        this(topics, BASE_INSTANCE_ID, null, platform);
    }

    /**
     * Constructor for instanced UserLambdaService.
     *
     * @param topics       the configuration coming from the nucleus
     * @param instanceId   the id of this instance of the service
     * @param baseInstance the original instance of this service
     * @param platform     platform
     */
    /* package */ UserLambdaService(Topics topics, int instanceId, UserLambdaService baseInstance,
                                    Platform platform) {
        // Each instance gets its own private namespace, e.g. _private/_instances/_3 for instance
        // 3.
        super(topics, topics.lookupTopics("_private", INSTANCES_NAMESPACE_KEY,
                "_" + instanceId), platform);
        this.instanceId = instanceId;
        this.baseInstance = baseInstance;
        // Only the base instance allocates these; they stay null on numbered instances, so every
        // access must go through baseInstance.
        if (instanceId == BASE_INSTANCE_ID) {
            this.lastInstanceId = new AtomicInteger(BASE_INSTANCE_ID);
            this.instances = new ConcurrentHashMap<>();
            this.idlingInstances = Collections.newSetFromMap(new ConcurrentHashMap<>());
        }
        this.logger.dfltKv("serviceInstance", String.valueOf(instanceId));
        this.separateLogger.dfltKv("serviceInstance", String.valueOf(instanceId));
    }

    @Override
    public void postInject() {
        super.postInject();
        try {
            Path workPath = kernel.getNucleusPaths().workPath(getServiceName());
            // The per-instance log directory, e.g. logs/2 for instance 2, keeps the pipes of
            // different instances apart.
            logPath = workPath.resolve("logs").resolve(String.valueOf(instanceId));
            logHandler = new LogHandler(separateLogger, logPath, executorService);
            dnsPath = workPath.resolve(DNS_DIR);
        } catch (IOException e) {
            serviceErrored(e);
        }
    }

    @Override
    protected void install() throws InterruptedException {
        if (skipLifecycleStep()) {
            // sets the userGroup and runWithUser to null
            resetRunWithUser();
            return;
        }
        // sets to null, so next call of computeRunWith will compute the user group
        resetRunWithUser();
        super.install();
    }

    @Override
    public void handleError() throws InterruptedException {
        // An unpinned base instance never runs a process, so its errors are not handled.
        if (isPinned() || !isBaseInstance()) {
            super.handleError();
        }
    }

    protected synchronized Optional<RunWith> computeRunWithConfiguration() {
        // for base instance of Lambda, lambdaUser is defined and infer runWith based on user, otherwise
        // return nucleus (aka super user)
        if (isBaseInstance() && lambdaUser == null) {
            Optional<RunWith> userGroup = platform.getRunWithGenerator().generate(deviceConfiguration, config);
            if (!userGroup.isPresent()) {
                logger.atError().log("No lambda user information is present");
                return Optional.empty();
            }
            lambdaUser = userGroup.get();
            logger.atDebug().kv("user", lambdaUser.getUser()).kv("group", lambdaUser.getGroup())
                    .log("Applying user and group to lambda");
        } else if (!isBaseInstance()) {
            return baseInstance.computeRunWithConfiguration();
        }
        return Optional.of(SUPER_USER);
    }

    protected synchronized boolean updateComponentPathOwner() {
        if (isBaseInstance()) {
            if (lambdaUser == null) {
                serviceErrored(
                        String.format("No lambda user information is present. "
                                        + "Set a user for %s or ensure there is a %s parameter in %s", getServiceName(),
                                "runWithDefault", deviceConfiguration.getNucleusComponentName()));
                return false;
            }

            // componentPathOwner is set only after a successful update, so a failure is retried on
            // the next call.
            if (!lambdaUser.equals(componentPathOwner)) {
                try {
                    ownershipHandler.updateOwner(ComponentIdentifier.fromServiceTopics(config), lambdaUser);
                    componentPathOwner = lambdaUser;
                } catch (IOException e) {
                    serviceErrored(e);
                    return false;
                }
            }
            return true;
        } else {
            return baseInstance.updateComponentPathOwner();
        }
    }

    /**
     * Creates a new UserLambdaService instance to be run separately from the main service.
     *
     * @return the new UserLambdaService instance
     */
    public UserLambdaService createNewInstance() {
        if (!isBaseInstance()) {
            return baseInstance.createNewInstance();
        }
        UserLambdaService newService = null;
        // The find and the remove are synchronized together so that two callers cannot take the
        // same idle instance.
        synchronized (idlingInstances) {
            Optional<UserLambdaService> instance = idlingInstances.stream().findAny();
            if (instance.isPresent()) {
                idlingInstances.remove(instance.get());
                newService = instance.get();
            }
        }
        if (newService == null) {
            // New ids start at 1, since 0 is the base. An idle instance keeps its id when it is
            // reused.
            int id = lastInstanceId.incrementAndGet();
            newService = new UserLambdaService(config, id, this, platform);
            context.injectFields(newService);
        }
        // Instances count as dependencies (putDependenciesIntoSet), so this is called whenever the
        // instance map changes, after the change.
        instances.put(newService.getInstanceId(), newService);
        context.get(Kernel.class).clearODcache();
        return newService;
    }

    /**
     * Retrieve an instance of the UserLambdaService that was previously created.
     *
     * @param instanceId the id of the UserLambdaService instance
     * @return the UserLambdaService instance
     */
    @Nullable
    protected UserLambdaService getInstance(int instanceId) {
        if (!isBaseInstance()) {
            return baseInstance.getInstance(instanceId);
        }
        return instances.get(instanceId);
    }

    protected RunWith getLambdaUser() {
        if (!isBaseInstance()) {
            return baseInstance.getLambdaUser();
        }
        return lambdaUser;
    }

    /**
     * Removes an instance of the UserLambdaService that was previously created, stops it and keeps it
     * idling for reuse.
     *
     * @param instanceId the id of the UserLambdaService instance to remove
     * @return the UserLambdaService instance removed
     */
    @Nullable
    public UserLambdaService removeInstance(int instanceId) {
        if (!isBaseInstance()) {
            return baseInstance.removeInstance(instanceId);
        }
        UserLambdaService service = instances.remove(instanceId);
        if (service != null) {
            context.get(Kernel.class).clearODcache();
            // The stopped instance moves to the idle pool. skipLifecycleStep keeps it from
            // starting until createNewInstance takes it back.
            service.requestStop();
            idlingInstances.add(service);
        }
        return service;
    }

    @Override
    public String getName() {
        if (isBaseInstance()) {
            return super.getName();
        }
        // E.g. "MyLambda#3" for instance 3.
        return String.format("%s#%d", super.getName(), instanceId);
    }

    @Override
    protected void putDependenciesIntoSet(Set<GreengrassService> deps) {
        // Non-null only on the base instance.
        if (instances != null) {
            deps.addAll(instances.values());
        }
        super.putDependenciesIntoSet(deps);
    }

    /**
     * Returns whether this lambda should be started automatically.
     *
     * @return true if the lambda should autostart, false otherwise
     */
    public boolean shouldAutoStart() {
        return isPinned();
    }

    protected boolean isPinned() {
        return Coerce.toBoolean(getConfig().find(CONFIGURATION_CONFIG_KEY, LambdaManager.LAMBDA_PINNED_KEY));
    }

    protected boolean isBaseInstance() {
        return baseInstance == null;
    }

    @Override
    protected synchronized void startup() throws InterruptedException {
        if (skipLifecycleStep()) {
            // an unpinned lambda's base instance or idling instance is not started, just marked as finished
            reportState(State.FINISHED);
            return;
        }
        try {
            logHandler.start(this::serviceErrored);
            fileSync.registerPath(LambdaManager.DNS_RESOLV_CONFIG, dnsPath);
            // only reset the lambda heartbeat schedule if lambda is pinned
            if (isPinned()) {
                lambdaManager.resetStatusTask(getServiceName());
            }
        } catch (IOException e) {
            // Rollback on failure: the status task is cancelled, the pipes are shut down, and
            // super.startup is never reached.
            if (isPinned()) {
                lambdaManager.cancelStatusTask(getServiceName());
            }
            logHandler.shutdown();
            serviceErrored(e);
            return;
        }
        super.startup();
    }

    @Override
    protected synchronized void shutdown() {
        // Same rule as handleError: an unpinned base instance has nothing running to stop.
        if (isPinned() || !isBaseInstance()) {
            try {
                super.shutdown();
            } finally {
                if (isPinned()) {
                    lambdaManager.cancelStatusTask(getServiceName());
                }
                logHandler.shutdown();
                fileSync.deregisterPath(LambdaManager.DNS_RESOLV_CONFIG, dnsPath);
            }
        }
    }

    private boolean skipLifecycleStep() {
        // Pinned lambdas always run their lifecycle. Unpinned lambdas run only numbered instances
        // that are not idling.
        return !isPinned() && (isBaseInstance() || baseInstance.idlingInstances.contains(this));
    }

    private void resetRunWithUser() {
        this.lambdaUser = null;
        // Clearing runWith too forces computeRunWithConfiguration to run again.
        super.runWith = null;
        this.componentPathOwner = null;
    }

    @Override
    protected void addEnv(Exec exec, Topics src) {
        super.addEnv(exec, src);
        if (src == null) {
            return;
        }
        // These variables are added only for the lifecycle step.
        if ("lifecycle".equalsIgnoreCase(src.getName())) {
            // add LOG_DIR to determine where to pick up and send log messages from/to
            if (logHandler != null) {
                exec.setenv("LOG_DIR", logHandler.getRootPath().toAbsolutePath().toString());
                exec.setenv("LOG_LEVEL", getLoggerLevel(separateLogger).toString());
            }
            exec.setenv(LAMBDA_WORKER_ID, Integer.toString(instanceId));
            RunWith lambdaUser = getLambdaUser();
            if (lambdaUser != null) {
                StringBuilder sb = new StringBuilder();
                // E.g. {"user": "u", "group": "g"}, built by plain concatenation.
                sb.append("{").append("\"user\": \"").append(lambdaUser.getUser()).append("\",")
                  .append("\"group\": \"").append(lambdaUser.getGroup()).append("\"").append("}");
                exec.setenv(LAMBDA_LINUX_PROCESS_PARAMS_ENV_VAR, sb.toString());
            }

            tryAddStreamManagerEnv(exec);
        }
    }

    // check the logging level enabled of target logger
    private Level getLoggerLevel(Logger targetLogger) {
        // Returns the most verbose enabled level, falling back to ERROR.
        if (targetLogger.isTraceEnabled()) {
            return Level.TRACE;
        } else if (targetLogger.isDebugEnabled()) {
            return Level.DEBUG;
        } else if (targetLogger.isInfoEnabled()) {
            return Level.INFO;
        } else if (targetLogger.isWarnEnabled()) {
            return Level.WARN;
        } else {
            return Level.ERROR;
        }
    }

    @Override
    public CompletableFuture<Void> close() {
        if (isPinned() || !isBaseInstance()) {
            return super.close();
        } else {
            // An unpinned base instance closes every instance, both idle and active, and then
            // itself; the result completes when all of them do.
            List<CompletableFuture<Void>> instanceCloseFutures = Stream.concat(idlingInstances.stream(),
                    instances.values().stream()).map(UserLambdaService::close).collect(Collectors.toList());
            instanceCloseFutures.add(super.close());
            return CompletableFuture.allOf(instanceCloseFutures.toArray(new CompletableFuture[0]));
        }
    }

    /**
     * Tries to add the Stream Manager port environment variable. If there is anything unexpected,
     * it's ok to not add the env and let the lambda fail itself; the problem is only logged.
     *
     * @param exec Exec object to append the env variables
     */
    private void tryAddStreamManagerEnv(Exec exec) {
        Topics smTopics = kernel.findServiceTopic(STREAM_MANAGER_SERVICE_NAME);
        if (smTopics == null) {
            logger.atDebug().log("{} service topic not found", STREAM_MANAGER_SERVICE_NAME);
            return;
        }

        Topic portTopic = smTopics.find(CONFIGURATION_CONFIG_KEY, STREAM_MANAGER_PORT_KEY);
        // A missing Stream Manager service is logged only at debug level. A missing port is logged
        // as an error and the variable is left out.
        if (portTopic == null) {
            logger.atError().log("Stream Manager's ({}) port information not found", STREAM_MANAGER_SERVICE_NAME);
        } else {
            exec.setenv(STREAM_MANAGER_PORT_ENV_VAR_NAME, Coerce.toString(portTopic));
        }
    }
}
