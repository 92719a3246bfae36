/*
 * Singleton registry of LambdaConfig keyed by component name. A concurrent map backs it, so
 * configuration listeners and readers may use it from different threads. Lookups and removals
 * return Optional instead of null.
 */
package com.aws.greengrass.lambdamanager.model;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * The Lambda configs by service name.
 */
@Singleton
public class LambdaConfigs {
    private final Map<String, LambdaConfig> byService = new ConcurrentHashMap<>();

    public void add(LambdaConfig config) {
        // A config with the same component name replaces the earlier one.
        byService.put(config.getComponentName(), config);
    }

    public Optional<LambdaConfig> remove(String serviceName) {
        return Optional.ofNullable(byService.remove(serviceName));
    }

    public boolean containsService(String serviceName) {
        return byService.containsKey(serviceName);
    }

    public Optional<LambdaConfig> lookupByService(String serviceName) {
        return Optional.ofNullable(byService.get(serviceName));
    }

    public boolean containsArn(String arn) {
        // Scans every stored config, so the cost grows with the number of lambdas.
        return byService.values().stream().anyMatch(c -> c.getArn().equals(arn));
    }

    public Collection<LambdaConfig> values() {
        // This is a live view of the map's values, not a snapshot.
        return byService.values();
    }
}
