/*
 * Checked exception for a Lambda ARN with no match, which puts the ARN into its message; the
 * second constructor also keeps an underlying cause.
 */
package com.aws.greengrass.lambdamanager;

public class LambdaNotFoundException extends Exception {
    static final long serialVersionUID = -3387516993124229948L;
    private static final String ERROR_MSG_FORMAT = "Lambda %s does not exist";

    public LambdaNotFoundException(String lambdaArn) {
        super(String.format(ERROR_MSG_FORMAT, lambdaArn));
    }

    public LambdaNotFoundException(String lambdaArn, Throwable t) {
        super(String.format(ERROR_MSG_FORMAT, lambdaArn), t);
    }
}
