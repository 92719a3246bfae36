/*
 * Holds the subscription routes, one RouteTrie per source, and answers which routes match a given
 * source and topic. loadRoutesFromConfig rebuilds the whole table. Each config is first normalized
 * so component names become lambda ARNs, then its subject, source and target are checked, lambda
 * ARNs are looked up in LambdaConfigs, and the resulting Route is added to its source's trie. Both
 * public methods are synchronized on the table, so a lookup never sees a half-loaded table.
 */
package com.aws.greengrass.lambdamanager.system.v1subscription;

import com.aws.greengrass.lambdamanager.LambdaNotFoundException;
import com.aws.greengrass.lambdamanager.model.LambdaConfig;
import com.aws.greengrass.lambdamanager.model.LambdaConfigs;
import com.aws.greengrass.lambdamanager.system.v1subscription.Route.ArnType;
import com.aws.greengrass.lambdamanager.system.v1subscription.SubscriptionConfig.SubscriptionConfigBuilder;
import com.aws.greengrass.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class RouteTable {
    public static final String CLOUD_ARN_KEYWORD = "cloud";
    private static final String ALLOWLISTED_SUBJECT_PREFIX = "$aws/";
    /**
     * Counts slashes, not levels, and topics under the $aws/ prefix are exempt from it.
     */
    private static final int MAX_SLASHES_IN_SUBJECT = 7;
    private static final int MAX_MQTT_SUBJECT_SIZE_IN_BYTES = 256;
    /**
     * Each level is either free of '/', '+' and '#' or exactly '+', and only the last level may be
     * '#': 'a/+/#' matches, 'a/b#' and '#/a' do not, and empty levels as in 'a//b' are accepted.
     */
    private static final Pattern MQTT_SUBSCRIBE_SUBJECT_REGEX = Pattern.compile("^([^/+#]*/|\\+/)*([^/+#]*|\\+|#)$");
    /**
     * Accepts any partition, an optional lowercase region, an optional numeric account, a function
     * name and an optional ':'-separated qualifier.
     */
    private static final Pattern LAMBDA_ARN_REGEX_PATTERN =
            Pattern.compile("^arn:[a-zA-Z0-9-]+:lambda:[a-z0-9-]*:[0-9]*:function:[a-zA-Z0-9_-]+(:[a-zA-Z0-9_$-]+)?$");

    private static final String COMPONENT_PREFIX = "component:";

    /**
     * Keyed by source ARN or the cloud keyword; each trie root has an empty value and holds that
     * source's routes by topic level.
     */
    private final Map<String, RouteTrie> routes = new HashMap<>();
    private final LambdaConfigs lambdas;

    @Inject
    public RouteTable(LambdaConfigs lambdas) {
        this.lambdas = lambdas;
    }

    /**
     * Load a deployment subscription configuration into the table.
     * @param configs map from subscription ID to subscription config
     * @throws InvalidConfigurationException if a route is invalid
     */
    public synchronized void loadRoutesFromConfig(Map<String, SubscriptionConfig> configs)
            throws InvalidConfigurationException {
        // Do not throw if any source is null
        if (configs.values().stream().anyMatch(c -> c.getSource() == null)) {
            // Returning here leaves the previously loaded routes untouched.
            return;
        }

        // The old table is dropped before loading, so routes are replaced, never merged.
        routes.clear();
        for (SubscriptionConfig c : configs.values()) {
            try {
                addRoute(c);
            } catch (InvalidArnException | InvalidMqttSubjectException
                    | LambdaNotFoundException | InvalidValueException e) {
                // One bad subscription empties the whole table, so after this exception no routes
                // exist at all, not even the previous set.
                routes.clear();
                throw new InvalidConfigurationException(String.format("Subscription %s is invalid", c.getId()), e);
            }
        }
    }

    /**
     * Get all routes for a given source and topic.
     * @param source source lambda or "cloud"
     * @param topic topic of the event
     * @return a list of routes
     */
    public synchronized List<Route> getRoutes(String source, String topic) {
        // A source with no subscriptions yields an empty list, which RouterLambda reports as a bad
        // request.
        RouteTrie routeTrie = routes.get(source);
        if (routeTrie != null) {
            return routeTrie.retrieve(topic);
        }

        return Collections.emptyList();
    }

    String extractComponentName(String value) throws InvalidValueException {
        if (value.startsWith(COMPONENT_PREFIX)) {
            // For example, 'component:MyFunc' yields 'MyFunc'.
            return value.substring(COMPONENT_PREFIX.length());
        }
        throw new InvalidValueException(String.format("%s does not have prefix '%s'", value, COMPONENT_PREFIX));
    }

    /**
     * Add a single route into the routing table.
     * @param config config to add
     * @throws InvalidArnException if any given arn is invalid
     * @throws InvalidMqttSubjectException if the subject is invalid
     * @throws LambdaNotFoundException if any given lambda is invalid
     */
    void addRoute(SubscriptionConfig config) throws InvalidArnException, InvalidMqttSubjectException,
            LambdaNotFoundException, InvalidValueException {
        Route route = convertConfigToRoute(config);

        // All routes of one source share a trie, so several subscriptions from the same source
        // live side by side in it.
        RouteTrie routeTrie = routes.computeIfAbsent(route.getSource(), k -> new RouteTrie(""));
        routeTrie.add(route.getSubject(), route);
    }

    Route convertConfigToRoute(SubscriptionConfig config) throws InvalidMqttSubjectException,
            InvalidArnException, LambdaNotFoundException, InvalidValueException {
        // Normalization runs first so the type checks and existence lookups below see ARNs, not
        // component names.
        config = normalizeToArn(config);

        // Then check for proper values
        validateSubject(config.getSubject());
        ArnType sourceType = parseArnType(config.getSource());
        ArnType targetType = parseArnType(config.getTarget());

        // Ensure that any lambda arns actually exist
        if (sourceType == ArnType.ArnTypeLambda) {
            // An ARN that matches the pattern is still rejected unless a lambda with exactly that
            // ARN is configured.
            validateLambdaArn(config.getSource());
        }
        if (targetType == ArnType.ArnTypeLambda) {
            validateLambdaArn(config.getTarget());
        }
        return new Route(config.getId(), config.getSource(), sourceType,
                config.getSubject(), config.getTarget(), targetType);
    }

    void validateLambdaArn(String arn) throws LambdaNotFoundException {
        if (!lambdas.containsArn(arn)) {
            throw new LambdaNotFoundException(arn);
        }
    }

    SubscriptionConfig normalizeToArn(SubscriptionConfig config) throws
            LambdaNotFoundException, InvalidValueException {
        // convert component names to arns
        boolean sourceComponent = config.getSource().startsWith(COMPONENT_PREFIX);
        boolean targetComponent = config.getTarget().startsWith(COMPONENT_PREFIX);
        // A config with no component names is returned as is; otherwise a modified copy is built
        // and the passed config stays unchanged.
        if (!sourceComponent && !targetComponent) {
            return config;
        }

        // convert component names to arns if found
        SubscriptionConfigBuilder builder = config.toBuilder();
        // A component with no lambda config fails the whole subscription, and the error carries
        // the original 'component:' value.
        if (sourceComponent) {
            //the arn must exist in order to subscribe to it.
            String arn = loadLambdaArn(extractComponentName(config.getSource()))
                    .orElseThrow(() -> new LambdaNotFoundException(config.getSource()));
            builder.source(arn);
        }
        if (targetComponent) {
            //the arn must exist in order to create a subscription to it.
            String arn = loadLambdaArn(extractComponentName(config.getTarget()))
                    .orElseThrow(() -> new LambdaNotFoundException(config.getTarget()));
            builder.target(arn);
        }
        return builder.build();
    }

    Optional<String> loadLambdaArn(String serviceName) {
        Optional<LambdaConfig> config = lambdas.lookupByService(serviceName);
        return config.map(LambdaConfig::getArn);
    }

    ArnType parseArnType(String arn) throws InvalidArnException {
        // Checked before the null test: the constant-first equals handles a null argument, which
        // then gets the "null" message.
        if (CLOUD_ARN_KEYWORD.equals(arn)) {
            return ArnType.ArnTypeCloud;
        }
        if (arn == null) {
            throw new InvalidArnException("null");
        }
        Matcher lambdaMatcher = LAMBDA_ARN_REGEX_PATTERN.matcher(arn);
        if (lambdaMatcher.matches()) {
            return ArnType.ArnTypeLambda;
        }

        throw new InvalidArnException(arn);
    }

    void validateSubject(String subject) throws InvalidMqttSubjectException {
        if (Utils.isEmpty(subject)) {
            throw new InvalidMqttSubjectException("Length of topic needs to be greater than 0");
        }
        if (!MQTT_SUBSCRIBE_SUBJECT_REGEX.matcher(subject).matches()) {
            throw new InvalidMqttSubjectException(String.format("The message topic %s is "
                    + "in invalid format", subject));
        }
        // split with limit -1 keeps trailing empty strings, so length minus one is the exact slash
        // count: 'a/b/c/d/e/f/g/h/i' has 8 and is rejected, while '$aws/' topics may have any
        // number.
        if (!subject.startsWith(ALLOWLISTED_SUBJECT_PREFIX)
                && (subject.split("/", -1).length) - 1 > MAX_SLASHES_IN_SUBJECT) {
            throw new InvalidMqttSubjectException(String.format("The message topic %s contains more than %d slashes",
                    subject, MAX_SLASHES_IN_SUBJECT));
        }
        // A topic longer than 256 characters fails; this runs only after the format and slash
        // checks pass.
        if (subject.length() > MAX_MQTT_SUBJECT_SIZE_IN_BYTES) {
            throw new InvalidMqttSubjectException(String.format("The message topic exceeded the max "
                    + "allowed size of %d bytes", MAX_MQTT_SUBJECT_SIZE_IN_BYTES));
        }
    }
}
