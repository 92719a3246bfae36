/*
 * Checked exception that wraps the specific failure as its cause when a subscription configuration
 * fails validation.
 */
package com.aws.greengrass.lambdamanager.system.v1subscription;

public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = -2196430123839561389L;

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
