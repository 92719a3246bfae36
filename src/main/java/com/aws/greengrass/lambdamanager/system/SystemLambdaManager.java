package com.aws.greengrass.lambdamanager.system;

import java.util.Optional;

import javax.inject.Inject;

public class SystemLambdaManager {

    private final SecretManagerLambda secretManagerLambda;
    private final RouterLambda routerLambda;

    /**
     * Construct SystemLambdaManager.
     *
     * @param secretManagerLambda secret manager lambda
     * @param routerLambda router lambda
     */
    @Inject
    SystemLambdaManager(SecretManagerLambda secretManagerLambda, RouterLambda routerLambda) {
        this.secretManagerLambda = secretManagerLambda;
        this.routerLambda = routerLambda;
    }

    /**
     * Retrieve system lambda from an ARN.
     *
     * @param arn ARN of the system lambda
     * @return Returns the system lambda running for the given ARN. If invalid ARN, returns an empty.
     */
    public Optional<SystemLambda> getSystemLambda(String arn) {
        if (SecretManagerLambda.SECRET_MANAGER_ARN.equals(arn)) {
            return Optional.of(secretManagerLambda);
        }
        if (RouterLambda.ROUTER_ARN.equals(arn)) {
            return Optional.of(routerLambda);
        }
        return Optional.empty();
    }
}
