package com.aws.greengrass.lambdamanager;

import com.aws.greengrass.dependency.State;
import com.aws.greengrass.lifecyclemanager.GreengrassService;
import com.aws.greengrass.lifecyclemanager.Kernel;
import com.aws.greengrass.lifecyclemanager.exceptions.ServiceLoadException;
import com.aws.greengrass.logging.api.Logger;
import com.aws.greengrass.logging.impl.LogManager;
import com.aws.greengrass.util.Coerce;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Wraps the Kernel operations needed by the lambda manager.
 */
public class KernelWrapper {

    public static final String COMPONENT_NAME_KEY = "componentName";
    private static final String SECRET_MANAGER_SERVICE_NAME = "aws.greengrass.SecretManager";
    private final Logger logger = LogManager.getLogger(KernelWrapper.class);
    private final Kernel kernel;

    @Inject
    public KernelWrapper(Kernel kernel) {
        this.kernel = kernel;
    }

    /**
     * The token itself is the config key under services/_AUTHENTICATION_TOKENS. Callers must
     * handle a null result.
     */
    @Nullable
    public String getServiceNameFromToken(String token) {
        return Coerce.toString(kernel.getConfig().lookup(
                GreengrassService.SERVICES_NAMESPACE_TOPIC,
                "_AUTHENTICATION_TOKENS",
                token));
    }

    /**
     * Get the service state given a service name.
     *
     * @param serviceName component name
     * @return the state of a service
     * @throws ServiceLoadException while failed to get the service
     */
    public State getServiceState(String serviceName) throws ServiceLoadException {
        // ServiceLoadException from locate reaches the caller here, unlike in reportErrorFor.
        GreengrassService service = kernel.locate(serviceName);
        return service.getState();
    }

    /**
     * Report an error for the service.
     *
     * @param serviceName service name
     * @param throwable the error
     */
    public void reportErrorFor(String serviceName, Throwable throwable) {
        // The service may already have been removed, so a failed lookup is logged rather than
        // thrown.
        try {
            GreengrassService service = kernel.locate(serviceName);
            service.serviceErrored(throwable);
        } catch (ServiceLoadException e) {
            logger.atWarn().kv(COMPONENT_NAME_KEY, serviceName)
                    .log("The service doesn't exist any more");
        }
    }

    /**
     * Retrieves the secret from Greengrass SecretManager.
     *
     * @param source The source name to get the secret for
     * @param payload The secret request payload
     * @return the secret response
     */
    public byte[] invokeSecretService(final String source, final byte[] payload) throws ServiceLoadException {
        try {
            Object client = this.kernel.locate(SECRET_MANAGER_SERVICE_NAME);
            if (client == null) {
                throw new ServiceLoadException(
                        String.format("No instance of %s available", SECRET_MANAGER_SERVICE_NAME)
                );
            }

            // SecretManager is looked up by reflection to avoid a compile-time dependency on it
            Class<?> clazz = client.getClass();
            // getMethod matches the runtime argument classes, String and byte[], so getSecret must
            // be public with exactly those parameter types. A null source or payload throws
            // NullPointerException here, before the call.
            return (byte[]) clazz
                    .getMethod("getSecret", source.getClass(), payload.getClass())
                    .invoke(client, source, payload);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException
                | InvocationTargetException | IllegalArgumentException e) {
            logger.atWarn().kv(COMPONENT_NAME_KEY, SECRET_MANAGER_SERVICE_NAME).kv("source", source)
                    .log("Could not request secret");
            throw new ServiceLoadException(String.format("Unable to request secret from %s",
                    SECRET_MANAGER_SERVICE_NAME), e);
        }
    }

    /**
     * Add lambda instances.
     *
     * @param serviceName service name
     * @param count the number of instances
     * @return a list of the id of instances which was created
     * @throws ServiceLoadException if the lambda cannot be found
     */
    public List<Integer> addInstances(String serviceName, int count) throws ServiceLoadException {
        // Throws before any instance is created if the service is not a lambda. A count of zero or
        // less returns an empty list.
        UserLambdaService service = findUserLambdaService(serviceName);
        List<Integer> instanceIds = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each new instance is started at once. Ids are returned in creation order.
            UserLambdaService instance = service.createNewInstance();
            instance.requestStart();
            instanceIds.add(instance.getInstanceId());
            logger.atDebug("add-instance").kv(COMPONENT_NAME_KEY, serviceName)
                .kv(Lambda.INSTANCE_ID_KEY, instance.getInstanceId())
                .log();
        }
        return instanceIds;
    }

    /**
     * Remove lambda instance.
     *
     * @param serviceName service name
     * @param instanceId  instance id to be removed
     */
    public void removeInstance(String serviceName, int instanceId) {
        try {
            UserLambdaService service = findUserLambdaService(serviceName);
            // A null result means the id was unknown. This is logged rather than thrown, so
            // removing an instance twice is harmless.
            UserLambdaService instance = service.removeInstance(instanceId);
            if (instance == null) {
                logger.atWarn()
                        .kv(COMPONENT_NAME_KEY, serviceName)
                        .kv(Lambda.INSTANCE_ID_KEY, instanceId)
                        .log("The lambda instance doesn't exist any more");
            } else {
                logger.atInfo("remove-instance").kv(COMPONENT_NAME_KEY, serviceName)
                        .kv(Lambda.INSTANCE_ID_KEY, instanceId)
                        .log();
            }
        } catch (ServiceLoadException e) {
            logger.atWarn().setCause(e).kv(COMPONENT_NAME_KEY, serviceName)
                    .log("The lambda component cannot be found");
        }
    }

    /**
     * A service that is not a lambda is reported as ServiceLoadException, so callers handle a
     * single exception type.
     */
    private UserLambdaService findUserLambdaService(String serviceName) throws ServiceLoadException {
        GreengrassService service = kernel.locate(serviceName);
        if (!(service instanceof UserLambdaService)) {
            throw new ServiceLoadException(String.format("Component %s is not a lambda component", serviceName));
        }
        return (UserLambdaService) service;
    }
}
