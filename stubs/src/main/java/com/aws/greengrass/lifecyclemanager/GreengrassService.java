// Stand-in for the host kernel: a service and its plain lifecycle.
package com.aws.greengrass.lifecyclemanager;

import com.aws.greengrass.config.Topics;
import com.aws.greengrass.dependency.Context;
import com.aws.greengrass.dependency.State;
import com.aws.greengrass.logging.api.Logger;
import com.aws.greengrass.logging.impl.LogManager;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import javax.inject.Inject;

public class GreengrassService {
    public static final String CONFIGURATION_CONFIG_KEY = "configuration";
    public static final String SERVICES_NAMESPACE_TOPIC = "services";
    public static final String SETENV_CONFIG_NAMESPACE = "setenv";
    private static final int MAX_ERRORS = 3;

    protected final Topics config;
    protected final Logger logger;
    @Inject
    protected Context context;
    private volatile State state = State.NEW;
    private CompletableFuture<Void> lifecycle = CompletableFuture.completedFuture(null);
    private int errors;

    public GreengrassService(Topics topics) {
        this.config = topics;
        this.logger = LogManager.getLogger(getClass());
        this.logger.dfltKv("serviceName", topics.getName());
    }

    public String getName() {
        return config.getName();
    }

    public String getServiceName() {
        return config.getName();
    }

    public Topics getConfig() {
        return config;
    }

    public State getState() {
        return state;
    }

    public void reportState(State newState) {
        if (state != newState) {
            logger.atInfo("service-set-state").kv("currentState", state).kv("newState", newState).log();
            state = newState;
        }
    }

    /**
     * Installs, then starts the service, after whatever lifecycle step was asked for before.
     */
    public CompletableFuture<Void> requestStart() {
        return enqueue(() -> {
            install();
            reportState(State.INSTALLED);
            reportState(State.STARTING);
            startup();
        });
    }

    public CompletableFuture<Void> requestStop() {
        return enqueue(this::stop);
    }

    public CompletableFuture<Void> close() {
        try {
            stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return CompletableFuture.completedFuture(null);
    }

    public void serviceErrored(String reason) {
        serviceErrored(new IllegalStateException(reason));
    }

    /**
     * Logs the error, marks the service ERRORED, and restarts it; past three errors it is BROKEN.
     */
    public void serviceErrored(Throwable cause) {
        logger.atError("service-errored").setCause(cause).log();
        reportState(State.ERRORED);
        enqueue(() -> {
            handleError();
            // Errors are counted for the whole life of the object and never reset, so a fourth
            // error at any time makes the service BROKEN; the host kernel counts only errors
            // within a recent time window.
            if (++errors > MAX_ERRORS) {
                reportState(State.BROKEN);
                return;
            }
            stop();
            reportState(State.STARTING);
            startup();
        });
    }

    private void stop() throws InterruptedException {
        reportState(State.STOPPING);
        shutdown();
        reportState(State.FINISHED);
    }

    private synchronized CompletableFuture<Void> enqueue(Step step) {
        lifecycle = lifecycle.thenRunAsync(() -> {
            try {
                step.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                serviceErrored(e);
            }
        }, context.get(ExecutorService.class));
        return lifecycle;
    }

    public void postInject() {
    }

    /**
     * The body is empty, so no service ever reports dependencies; the real service adds the
     * services it depends on to the set.
     */
    protected void putDependenciesIntoSet(Set<GreengrassService> deps) {
    }

    protected void install() throws InterruptedException {
    }

    protected void startup() throws InterruptedException {
        reportState(State.RUNNING);
    }

    protected void shutdown() throws InterruptedException {
    }

    protected void handleError() throws InterruptedException {
    }

    private interface Step {
        void run() throws Exception;
    }
}
