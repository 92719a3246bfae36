/*
 * Checked error for a config value that lacks the expected component prefix.
 */
package com.aws.greengrass.lambdamanager.system.v1subscription;

public class InvalidValueException extends Exception {
    private static final long serialVersionUID = -8034603910899515900L;

    public InvalidValueException(String message) {
        super(message);
    }
}
