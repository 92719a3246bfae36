/*
 * Checked exception whose message, built with String.format from ERROR_MSG_FORMAT, gives the
 * invocation id of a work item that timed out, along with the worker lambda's ARN.
 */
package com.aws.greengrass.lambdamanager;

public class WorkItemTimeoutException extends Exception {
    static final long serialVersionUID = -3387516993124229948L;
    private static final String ERROR_MSG_FORMAT = "The work item with invocation id %s has timed out, worker " +
                                                   "lambda arn: %s";

    public WorkItemTimeoutException(String invocationId, String lambdaArn) {
        super(String.format(ERROR_MSG_FORMAT, invocationId, lambdaArn));
    }
}
