/*
 * Checked exception with a fixed message, raised when a lambda status did not arrive within its
 * timeout.
 */
package com.aws.greengrass.lambdamanager;

public class StatusTimeoutException extends Exception {
    static final long serialVersionUID = -3387516993124229948L;
    static final String TIMEOUT_MESSAGE = "Lambda status not received within timeout";

    public StatusTimeoutException() {
        super(TIMEOUT_MESSAGE);
    }
}
