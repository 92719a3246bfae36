/*
 * Checked exception for an invalid authorization header, always carrying the same fixed message.
 */
package com.aws.greengrass.lambdamanager;

public class InvalidTokenException extends Exception {

    /**
     * Fixed serialization version for this Serializable exception.
     */
    static final long serialVersionUID = -3387516993124229948L;
    private static final String INVALID_TOKEN_ERROR_MSG = "Invalid authorization header";

    /**
     * The exception while token string is invalid.
     */
    public InvalidTokenException() {
        super(INVALID_TOKEN_ERROR_MSG);
    }
}
