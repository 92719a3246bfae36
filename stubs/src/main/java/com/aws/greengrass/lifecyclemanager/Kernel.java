// Stand-in for the host kernel: loads a JSON configuration and runs its services in order.
package com.aws.greengrass.lifecyclemanager;

import com.aws.greengrass.config.Node;
import com.aws.greengrass.config.Topics;
import com.aws.greengrass.dependency.Context;
import com.aws.greengrass.dependency.ImplementsService;
import com.aws.greengrass.dependency.State;
import com.aws.greengrass.lifecyclemanager.exceptions.ServiceLoadException;
import com.aws.greengrass.logging.api.Logger;
import com.aws.greengrass.logging.impl.LogManager;
import com.aws.greengrass.util.Coerce;
import com.aws.greengrass.util.NucleusPaths;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Kernel {
    private static final long START_WAIT_MILLIS = 60_000;
    private final Logger logger = LogManager.getLogger(Kernel.class);
    private final Topics config = new Topics("", null);
    private final Context context = new Context(this);
    private final Map<String, GreengrassService> services = new ConcurrentHashMap<>();
    private final List<GreengrassService> started = Collections.synchronizedList(new ArrayList<>());
    private NucleusPaths nucleusPaths;

    public Topics getConfig() {
        return config;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The work folders sit under the folder named by the kernel.root property, else a new
     * temporary folder.
     */
    public synchronized NucleusPaths getNucleusPaths() throws IOException {
        if (nucleusPaths == null) {
            String root = System.getProperty("kernel.root");
            nucleusPaths = new NucleusPaths(root == null ? Files.createTempDirectory("kernel")
                    : Paths.get(root));
        }
        return nucleusPaths;
    }

    public Topics findServiceTopic(String name) {
        return config.findTopics(GreengrassService.SERVICES_NAMESPACE_TOPIC, name);
    }

    /**
     * The name of the service whose node holds the given node, or null.
     */
    public static String findServiceForNode(Node node) {
        for (Node n = node; n != null && n.getParent() != null; n = n.getParent()) {
            Topics p = n.getParent();
            if (GreengrassService.SERVICES_NAMESPACE_TOPIC.equals(p.getName()) && p.getParent() != null
                    && p.getParent().getParent() == null) {
                return n.getName();
            }
        }
        return null;
    }

    /**
     * The service under services/name, built once from its class key.
     */
    public synchronized GreengrassService locate(String name) throws ServiceLoadException {
        GreengrassService service = services.get(name);
        if (service != null) {
            return service;
        }
        Topics topics = findServiceTopic(name);
        String className = topics == null ? null : Coerce.toString(topics.findLeafChild("class"));
        // A service needs a class key to be built here; the host kernel builds a service with no
        // class as a generic external service that runs the lifecycle scripts in its
        // configuration.
        if (className == null) {
            throw new ServiceLoadException("No service " + name);
        }
        try {
            Class<? extends GreengrassService> cls = Class.forName(className).asSubclass(GreengrassService.class);
            if (cls.isAnnotationPresent(ImplementsService.class)) {
                service = context.get(cls);
            } else {
                service = context.newInstance(cls, name);
                context.injectFields(service);
            }
        } catch (ClassNotFoundException | ClassCastException | IllegalStateException e) {
            throw new ServiceLoadException("Cannot build service " + name, e);
        }
        services.put(name, service);
        return service;
    }

    public void clearODcache() {
    }

    /**
     * Loads the file, then starts each service that has a class, in file order, each once the one
     * before it runs or has finished.
     */
    public Kernel launch(Path configFile) throws IOException, ServiceLoadException, InterruptedException {
        Map<String, Object> map = new ObjectMapper().readValue(configFile.toFile(),
                new TypeReference<Map<String, Object>>() {
                });
        config.updateFromMap(map);
        Topics all = config.lookupTopics(GreengrassService.SERVICES_NAMESPACE_TOPIC);
        // Services start one at a time in the order the file lists them. Dependencies are never
        // read, unlike the host kernel, which starts services in dependency order.
        for (Node n : all) {
            if (!(n instanceof Topics) || ((Topics) n).findLeafChild("class") == null) {
                continue;
            }
            GreengrassService service = locate(n.getName());
            started.add(service);
            service.requestStart();
            long deadline = System.currentTimeMillis() + START_WAIT_MILLIS;
            while (service.getState() != State.RUNNING && service.getState() != State.FINISHED
                    && service.getState() != State.BROKEN && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
        }
        logger.atInfo("kernel-started").log();
        return this;
    }

    /**
     * Closes the services in reverse order, then the thread pools.
     */
    public void shutdown() {
        List<GreengrassService> reverse = new ArrayList<>(started);
        Collections.reverse(reverse);
        reverse.forEach(s -> s.close().join());
        started.clear();
        context.close();
        logger.atInfo("kernel-stopped").log();
    }

    /**
     * The host's start: java ... Kernel config.json.
     */
    public static void main(String[] args) throws Exception {
        Kernel kernel = new Kernel();
        Runtime.getRuntime().addShutdownHook(new Thread(kernel::shutdown));
        kernel.launch(Paths.get(args[0]));
        Thread.currentThread().join();
    }
}
