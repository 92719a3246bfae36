// Stand-in for the host kernel: a service that runs its lifecycle commands in a shell.
package com.aws.greengrass.lifecyclemanager;

import com.aws.greengrass.config.Node;
import com.aws.greengrass.config.Topic;
import com.aws.greengrass.config.Topics;
import com.aws.greengrass.dependency.State;
import com.aws.greengrass.logging.api.Logger;
import com.aws.greengrass.logging.impl.LogManager;
import com.aws.greengrass.util.Coerce;
import com.aws.greengrass.util.DeviceConfiguration;
import com.aws.greengrass.util.Exec;
import com.aws.greengrass.util.OwnershipHandler;
import com.aws.greengrass.util.Utils;
import com.aws.greengrass.util.platforms.Platform;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import javax.inject.Inject;

public class GenericExternalService extends GreengrassService {
    private static final String LIFECYCLE = "lifecycle";

    protected final Logger separateLogger;
    protected final Platform platform;
    @Inject
    protected DeviceConfiguration deviceConfiguration;
    @Inject
    protected OwnershipHandler ownershipHandler;
    protected RunWith runWith;
    private Exec process;
    private volatile boolean stopping;

    /**
     * The private config is not used here.
     */
    public GenericExternalService(Topics topics, Topics privateConfig, Platform platform) {
        super(topics);
        this.platform = platform;
        this.separateLogger = LogManager.getLogger(topics.getName());
    }

    @Override
    protected void install() throws InterruptedException {
        Topic command = config.find(LIFECYCLE, "install");
        if (command == null) {
            return;
        }
        try (Exec exec = newExec(Coerce.toString(command))) {
            if (!exec.successful(true)) {
                serviceErrored("The install step failed");
            }
        } catch (IOException e) {
            serviceErrored(e);
        }
    }

    /**
     * Runs lifecycle.run in the background as the current user; runWith is only logged.
     */
    @Override
    protected void startup() throws InterruptedException {
        Optional<RunWith> user = computeRunWithConfiguration();
        if (!user.isPresent()) {
            serviceErrored("Could not determine the user and group to run with");
            return;
        }
        runWith = user.get();
        logger.atDebug().kv("user", runWith.getUser()).kv("group", runWith.getGroup()).log("Run with");
        if (!updateComponentPathOwner()) {
            return;
        }
        Topic command = config.find(LIFECYCLE, "run");
        if (command == null) {
            reportState(State.FINISHED);
            return;
        }
        Exec exec = newExec(Coerce.toString(command));
        stopping = false;
        try {
            process = exec.background(code -> {
                if (stopping) {
                    return;
                }
                if (code == 0) {
                    reportState(State.FINISHED);
                } else {
                    serviceErrored("The process exited with " + code);
                }
            });
        } catch (IOException e) {
            serviceErrored(e);
            return;
        }
        reportState(State.RUNNING);
    }

    @Override
    protected void shutdown() {
        stopping = true;
        Utils.close(process);
        process = null;
    }

    private Exec newExec(String command) throws InterruptedException {
        String token = UUID.randomUUID().toString();
        config.getRoot().lookup(SERVICES_NAMESPACE_TOPIC, "_AUTHENTICATION_TOKENS", token).withValue(getName());
        Exec exec = new Exec().withShell(command).withOut(separateLogger::info).withErr(separateLogger::warn);
        try {
            exec.cd(context.get(Kernel.class).getNucleusPaths().workPath(getServiceName()).toFile());
        } catch (IOException e) {
            logger.atWarn().setCause(e).log("No work folder");
        }
        setenv(exec, config.getRoot());
        exec.setenv("SVCUID", token);
        addEnv(exec, config.findInteriorChild(LIFECYCLE));
        return exec;
    }

    /**
     * Adds the setenv entries of the node; subclasses add more.
     */
    protected void addEnv(Exec exec, Topics src) {
        setenv(exec, src);
    }

    private static void setenv(Exec exec, Topics src) {
        Topics env = src == null ? null : src.findInteriorChild(SETENV_CONFIG_NAMESPACE);
        if (env != null) {
            for (Node n : env) {
                exec.setenv(n.getName(), Coerce.toString(n.toPOJO()));
            }
        }
    }

    protected Optional<RunWith> computeRunWithConfiguration() {
        return platform.getRunWithGenerator().generate(deviceConfiguration, config);
    }

    protected boolean updateComponentPathOwner() {
        return true;
    }
}
