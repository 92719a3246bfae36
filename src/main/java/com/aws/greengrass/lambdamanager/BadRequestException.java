/*
 * Checked exception, built from a message alone or from a message and its cause, that router code
 * throws for requests it refuses, such as an oversized payload.
 */
package com.aws.greengrass.lambdamanager;

/**
 * A request that cannot be served as given; answered with 400.
 */
public class BadRequestException extends Exception {
    static final long serialVersionUID = -3387516993124229948L;

    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
