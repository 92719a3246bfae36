/*
 * Bad-request error for a source or target that is neither the cloud keyword nor a lambda ARN of
 * the expected shape; the message embeds the rejected value, or "null" when it was missing.
 */
package com.aws.greengrass.lambdamanager.system.v1subscription;

import com.aws.greengrass.lambdamanager.BadRequestException;

@SuppressWarnings("PMD.MissingSerialVersionUID")
public class InvalidArnException extends BadRequestException {
    @SuppressWarnings("PMD.ImmutableField")
    static final long serialVersionUID = -3387516993124229948L;

    private static final String ERROR_MSG_FORMAT = "The provided arn is not in proper format, arn: %s";

    public InvalidArnException(String arn) {
        super(String.format(ERROR_MSG_FORMAT, arn));
    }
}
