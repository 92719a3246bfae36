package com.aws.greengrass.lambdamanager.system;

import com.aws.greengrass.lambdamanager.BadRequestException;
import com.aws.greengrass.lambdamanager.LambdaNotFoundException;
import com.aws.greengrass.lambdamanager.UnknownInvocationIdException;
import com.aws.greengrass.lambdamanager.WorkItemTimeoutException;

/**
 * Special Lambda which will run preselected processing steps.
 */
public interface SystemLambda {

    /**
     * Appends work for a system Lambda.
     * @param source name of the component that sent the work.
     * @param message payload for the system lambda.
     * @param clientContext client context for the work item.
     * @return return invocation id
     * @throws LambdaNotFoundException when the specified lambda ARN cannot be found.
     * @throws BadRequestException When the request is in bad format
     * @throws UnknownInvocationIdException When result for invocation ID cannot be found.
     * @throws WorkItemTimeoutException When work item exceeds maximum deadline.
     */
    String appendWork(String source, byte[] message, String clientContext)
            throws LambdaNotFoundException, BadRequestException, UnknownInvocationIdException,
            WorkItemTimeoutException;
}
