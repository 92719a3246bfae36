// Stand-in for the host kernel: a service that cannot be located.
package com.aws.greengrass.lifecyclemanager.exceptions;

public class ServiceLoadException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceLoadException(String message) {
        super(message);
    }

    public ServiceLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
