/*
 * Serves secret requests synchronously while fitting the asynchronous invocation contract.
 * appendWork calls the secret service right away with the caller's source and payload, wraps the
 * reply as a WorkResult and stores it in the WorkManager's pending results under a new invocation
 * id. The caller then uses that id to fetch the result as if a lambda had produced it.
 */
package com.aws.greengrass.lambdamanager.system;

import com.aws.greengrass.lambdamanager.KernelWrapper;
import com.aws.greengrass.lambdamanager.LambdaNotFoundException;
import com.aws.greengrass.lambdamanager.UnknownInvocationIdException;
import com.aws.greengrass.lambdamanager.WorkItemTimeoutException;
import com.aws.greengrass.lambdamanager.WorkManager;
import com.aws.greengrass.lambdamanager.model.WorkItem;
import com.aws.greengrass.lambdamanager.model.WorkResult;
import com.aws.greengrass.lifecyclemanager.exceptions.ServiceLoadException;
import com.aws.greengrass.logging.api.Logger;
import com.aws.greengrass.logging.impl.LogManager;

import java.util.UUID;

import javax.inject.Inject;

public class SecretManagerLambda implements SystemLambda {
    public static final String SECRET_MANAGER_ARN = "arn:aws:lambda:::function:GGSecretManager:1";
    private final WorkManager workManager;
    private final KernelWrapper kernelWrapper;
    private final Logger logger = LogManager.getLogger(SecretManagerLambda.class);


    @Inject
    public SecretManagerLambda(WorkManager workManager, KernelWrapper kernelWrapper) {
        this.workManager = workManager;
        this.kernelWrapper = kernelWrapper;
    }

    @Override
    public String appendWork(String source, byte[] payload, String clientContext)
            throws LambdaNotFoundException, UnknownInvocationIdException, WorkItemTimeoutException {
        String invocationId = UUID.randomUUID().toString();
        WorkItem work = new WorkItem(invocationId, payload, clientContext,
                WorkItem.InvocationType.RequestResponse);
        try {
            byte[] output = kernelWrapper.invokeSecretService(source, work.getPayload());
            // A null reply does not fail the call; the stored result instead carries this fixed
            // message as its payload.
            if (output == null) {
                logger.atError("secret-error").kv("source", source).log("Unable to parse secret response");
                output = "Unable to parse secret response".getBytes();
            }
            WorkResult result = new WorkResult(work.getInvocationId(), output, null);
            // The pending entry is created for the id first, and the result is then stored into it
            // under the secret manager ARN.
            workManager.initializePendingWorkResults(invocationId);
            workManager.updatePendingWorkResults(SECRET_MANAGER_ARN, work, result);
            return invocationId;
        }  catch (ServiceLoadException e) {
            logger.atError("secret-manager-load-error").log("Could not load instance of secrets manager");
            throw new LambdaNotFoundException(SECRET_MANAGER_ARN, e);
        }
    }
}
