/*
 * Checked exception signalling that a lambda's work queue refused an item; its message names the
 * lambda ARN.
 */
package com.aws.greengrass.lambdamanager;

public class WorkQueueFullException extends Exception {
    static final long serialVersionUID = -3387516993124229948L;
    private static final String ERROR_MSG_FORMAT = "The work item queue for lambda %s is full";

    public WorkQueueFullException(String lambdaArn) {
        super(String.format(ERROR_MSG_FORMAT, lambdaArn));
    }
}
