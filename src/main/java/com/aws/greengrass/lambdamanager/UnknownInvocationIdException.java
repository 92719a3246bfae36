/*
 * Checked exception whose message, built with String.format, gives an invocation id that has no
 * matching work item, along with the worker lambda's ARN.
 */
package com.aws.greengrass.lambdamanager;

public class UnknownInvocationIdException extends Exception {
    static final long serialVersionUID = -3387516993124229948L;
    private static final String ERROR_MSG_FORMAT =
            "The work item with invocation id %s doesn't exist, worker lambda arn: %s";

    public UnknownInvocationIdException(String invocationId, String lambdaArn) {
        super(String.format(ERROR_MSG_FORMAT, invocationId, lambdaArn));
    }
}
