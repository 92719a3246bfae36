/*
 * Routes work to registered lambdas and tracks each invocation from queueing to result. putLambda
 * and removeLambda keep the ARN-to-Lambda map and the event-source-to-ARN map in step, subscribing
 * to a local pub/sub or IoT Core topic when its first lambda appears and unsubscribing when its
 * last one leaves. Incoming messages reach appendEvent through the two callbacks and become Event
 * work items, while appendWorkToLambda also takes direct invocations. A worker pulls an item with
 * getNextWork, which arms a timeout, and reports back with completeWork; RequestResponse results
 * pass through a one-slot queue that getResult blocks on. Timed-out Event items are re-queued,
 * while timed-out RequestResponse items get an Unhandled timeout result.
 */
package com.aws.greengrass.lambdamanager;

import com.aws.greengrass.builtin.services.pubsub.PubSubIPCEventStreamAgent;
import com.aws.greengrass.builtin.services.pubsub.PublishEvent;
import com.aws.greengrass.lambdamanager.model.EventSource;
import com.aws.greengrass.lambdamanager.model.EventSource.Type;
import com.aws.greengrass.lambdamanager.model.LambdaConfig;
import com.aws.greengrass.lambdamanager.model.TimeoutResponse;
import com.aws.greengrass.lambdamanager.model.WorkItem;
import com.aws.greengrass.lambdamanager.model.WorkItem.InvocationType;
import com.aws.greengrass.lambdamanager.model.WorkResult;
import com.aws.greengrass.logging.api.Logger;
import com.aws.greengrass.logging.impl.LogManager;
import com.aws.greengrass.mqttclient.MqttClient;
import com.aws.greengrass.mqttclient.MqttTopic;
import com.aws.greengrass.mqttclient.SubscribeRequest;
import com.aws.greengrass.mqttclient.UnsubscribeRequest;
import com.aws.greengrass.util.Pair;
import com.aws.greengrass.util.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import software.amazon.awssdk.crt.mqtt.MqttMessage;

/**
 * Shared by many threads: every map is a ConcurrentHashMap and each per-source ARN set comes from
 * ConcurrentHashMap.newKeySet.
 */
public class WorkManager {

    /**
     * Error type set on the WorkResult produced when a RequestResponse item times out.
     */
    protected static final String UNHANDLED_ERROR = "Unhandled";
    /**
     * Message placed in the timeout result's JSON body, and used as raw bytes if JSON
     * serialization fails.
     */
    protected static final String TIMEOUT_RESPONSE_MSG = "Work processing timeout";
    private static final String ITEM_KEY = "workItem";
    private static final String INVOCATION_TYPE_KEY = "InvocationType";
    private static final String WORK_ITEM_TIMEOUT_EVENT = "work-item-timeout";
    private static final String PUT_LAMBDA_EVENT = "put-lambda";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Logger logger = LogManager.getLogger(WorkManager.class);
    /**
     * Invocation id to the timeout timer of an item handed out by getNextWork; the entry leaves
     * the map on completeWork or when the timer fires, whichever comes first.
     */
    private final Map<String, ExpirableTask> inProgressWorkItemMap = new ConcurrentHashMap<>();
    /**
     * Invocation id to a one-slot queue that carries the RequestResponse result from completeWork
     * or the timeout path to getResult.
     */
    @Getter(AccessLevel.PACKAGE)
    private final Map<String, BlockingQueue<ExpirableWorkResult>> pendingWorkResults = new ConcurrentHashMap<>();
    /**
     * Event source to the ARNs of lambdas fed by it; putLambda and removeLambda drop a key as soon
     * as its set becomes empty, and unsubscribe its topic at the same time.
     */
    @Getter(AccessLevel.PACKAGE)
    private final Map<EventSource, Set<String>> eventSourceToLambdas = new ConcurrentHashMap<>();
    /**
     * Lambda ARN to its Lambda; entries are created or updated only by putLambda and removed by
     * removeLambda.
     */
    @Getter(AccessLevel.PACKAGE)
    private final Map<String, Lambda> lambdas = new ConcurrentHashMap<>();

    /**
     * Turns each local pub/sub message into a PUB_SUB source keyed by its topic and routes it; the
     * routing result is ignored.
     */
    private final Consumer<PublishEvent> pubsubEventStreamCallback = m -> {
        EventSource eventSource = new EventSource(EventSource.Type.PUB_SUB, m.getTopic());
        appendEvent(eventSource, m.getPayload());
    };

    /**
     * Turns each IoT Core message into an IOT_CORE source keyed by its concrete topic, which
     * appendEvent then matches against the subscribed filters.
     */
    private final Consumer<MqttMessage> awsIotCallback = w -> {
        EventSource eventSource = new EventSource(EventSource.Type.IOT_CORE, w.getTopic());
        appendEvent(eventSource, w.getPayload());
    };
    private final PubSubIPCEventStreamAgent pubSubIPCEventStreamAgent;
    private final MqttClient iotCoreClient;
    private final KernelWrapper kernelWrapper;
    private final ScheduledExecutorService service;
    /**
     * How long, in seconds, a finished RequestResponse result waits for getResult before its
     * pending entry is dropped.
     */
    @Getter(AccessLevel.PACKAGE)
    @Setter
    private long getResultTimeoutInSecond = LambdaManager.DEFAULT_GET_RESULT_TIMEOUT_SEC;

    /**
     * Ctr for workManager.
     *
     * @param pubSubIPCEventStreamAgent agent for pub sub service.
     * @param iotCoreClient             iot core client service.
     * @param kernelWrapper             kernel wrapper util class.
     * @param service                   scheduled executor service.
     */
    @Inject
    WorkManager(PubSubIPCEventStreamAgent pubSubIPCEventStreamAgent, MqttClient iotCoreClient,
                KernelWrapper kernelWrapper, ScheduledExecutorService service) {
        this.pubSubIPCEventStreamAgent = pubSubIPCEventStreamAgent;
        this.iotCoreClient = iotCoreClient;
        this.kernelWrapper = kernelWrapper;
        this.service = service;
    }

    /**
     * Accepts anything Integer.parseInt accepts, so a leading sign counts: "-2" and "+5" are
     * integers, while "" and "3a" are not.
     */
    private static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Put the lambda to the work manager.
     *
     * @param eventSources list of event sources.
     * @param lambdaConfig lambda configuration.
     */
    protected void putLambda(List<EventSource> eventSources, LambdaConfig lambdaConfig) {
        // A null list is treated like an empty one, so the lambda ends up unmapped from all of its
        // sources.
        if (eventSources == null) {
            eventSources = Collections.emptyList();
        }
        if (!lambdaConfig.isPinned() && eventSources.isEmpty()) {
            logger.atWarn(PUT_LAMBDA_EVENT).kv("arn", lambdaConfig.getArn())
                    .log("non-pinned lambda has no event sources");
        }
        // Sources this ARN is currently mapped to, found by scanning every set; compared below to
        // detect added or dropped subscriptions.
        List<EventSource> existing = eventSourceToLambdas.entrySet().stream()
                .filter(e -> e.getValue().contains(lambdaConfig.getArn())).map(Entry::getKey)
                .collect(Collectors.toList());


        // Creates the Lambda on first put, otherwise updates it in place only when the config
        // differs, so a repeated put keeps the existing instance.
        Consumer<LambdaConfig> lambdaUpdater = config ->
                lambdas.compute(config.getArn(), (s, old) -> {
                    if (old == null) {
                        return new Lambda(config, kernelWrapper, Clock.systemDefaultZone(), service);
                    } else if (old.getConfig().equals(config)) {
                        logger.atTrace(PUT_LAMBDA_EVENT).kv("arn", lambdaConfig.getArn())
                                .log("No change in lambda config");
                    } else {
                        logger.atDebug(PUT_LAMBDA_EVENT).kv("arn", lambdaConfig.getArn())
                                .log("Updated lambda config");
                        old.updateConfig(config);
                    }
                    return old;
                });

        // Set equality done as size plus mutual containsAll; when it holds, only the config is
        // updated and no subscription changes. A list holding null, invalid or duplicate sources
        // never matches, because those are never mapped, so it always takes the path below.
        if (existing.size() == eventSources.size() && existing.containsAll(eventSources) && eventSources
                .containsAll(existing)) {
            // no eventSource change
            logger.atTrace(PUT_LAMBDA_EVENT).kv("arn", lambdaConfig.getArn())
                    .log("No change in event source");
            lambdaUpdater.accept(lambdaConfig);
            return;
        }
        logger.atDebug(PUT_LAMBDA_EVENT).kv("arn", lambdaConfig.getArn())
                .log("Updated event source");
        List<EventSource> sources = eventSources;
        // lambda has removed some subscriptions since the last time update
        existing.stream().filter(e -> !sources.contains(e)).forEach(e -> {
            Set<String> subscribedLambdas = eventSourceToLambdas.get(e);
            subscribedLambdas.remove(lambdaConfig.getArn());
            if (subscribedLambdas.isEmpty()) {
                unsubscribe(e);
                eventSourceToLambdas.remove(e);
            }
        });

        // put/update lambda
        lambdaUpdater.accept(lambdaConfig);

        // update/add lambda-subscription mapping
        Set<EventSource> toSubscribe = new HashSet<>();
        // Sources with a null type or empty topic are skipped. computeIfAbsent marks a source for
        // subscription only when its key is new, so a topic shared by several lambdas is
        // subscribed once.
        eventSources.stream().filter(Objects::nonNull)
                .filter(e -> e.getType() != null && Utils.isNotEmpty(e.getTopic()))
                .forEach(e -> eventSourceToLambdas
                        .computeIfAbsent(e, k -> {
                            toSubscribe.add(e);
                            return ConcurrentHashMap.newKeySet();
                        })
                        .add(lambdaConfig.getArn()));
        // Subscribing happens after the loop, outside computeIfAbsent, so a blocking subscribe
        // call is not made inside the map's atomic compute step.
        toSubscribe.forEach(this::subscribe);
    }

    /**
     * Remove a lambda from work manager.
     *
     * @param lambdaArn lambda arn.
     */
    void removeLambda(String lambdaArn) {
        // Removing from lambdas first makes later appendWorkToLambda and getNextWork calls for
        // this ARN throw LambdaNotFoundException.
        Lambda lambda = lambdas.remove(lambdaArn);
        if (lambda == null) {
            logger.atWarn("remove-lambda").kv("arn", lambdaArn).log("lambda doesn't exist any more");
            return;
        } else {
            logger.atDebug("remove-lambda").kv("arn", lambdaArn).log("Removing lambda");
        }
        // Each source set drops the ARN; a set left empty removes its key and unsubscribes the
        // topic, as in putLambda. Removing keys while iterating is allowed on ConcurrentHashMap.
        eventSourceToLambdas.forEach((key, value) -> {
            value.remove(lambdaArn);
            if (value.isEmpty()) {
                // remove mappings with empty set and unsubscribe
                eventSourceToLambdas.remove(key);
                unsubscribe(key);
            }
        });

        // Pinned lambdas have a keep-alive task and the others have idle-instance removal tasks;
        // only the matching kind is cancelled.
        if (lambda.getConfig().isPinned()) {
            lambda.cancelKeepAliveTask();
        } else {
            lambda.cancelIdleInstanceRemovalTasks();
        }
    }

    /**
     * Returns false when no lambda matches or when queuing fails for at least one of them; the
     * other lambdas still get the work.
     */
    boolean appendEvent(EventSource source, byte[] payload) {
        logger.atDebug("append-work").log();
        Set<String> functionArns = new HashSet<>();
        // IoT Core keys may be topic filters, so every IoT Core key that MqttTopic.isSupersetOf
        // reports as covering the incoming topic contributes its ARNs; other types need an exact
        // key match.
        if (Type.IOT_CORE.equals(source.getType())) {
            MqttTopic mqttSourceTopic = new MqttTopic(source.getTopic());
            eventSourceToLambdas.entrySet().stream()
                    .filter(e -> Type.IOT_CORE.equals(e.getKey().getType()))
                    .filter(e -> new MqttTopic(e.getKey().getTopic()).isSupersetOf(mqttSourceTopic))
                    .map(Entry::getValue).forEach(functionArns::addAll);
        } else {
            // This is the live set from the map, not a copy; being a concurrent key set, it can be
            // iterated below while it changes.
            functionArns = eventSourceToLambdas.get(source);
        }
        if (functionArns == null || functionArns.isEmpty()) {
            logger.atError().log("No lambda subscribes to the event source: {}", source);
            return false;
        }
        boolean succeeded = true;
        // The fixed JSON text is 25 characters ({"custom":{"subject":" is 22 and "}} is 3), so
        // this is the exact size when the topic needs no escaping; the builder grows if it does.
        int capacity = 25 + source.getTopic().length();
        StringBuilder sb = new StringBuilder(capacity);
        sb.append("{\"custom\":{\"subject\":\"");
        // Escapes quotes, backslashes and control characters in the topic so it cannot break the
        // JSON; topic a/b gives {"custom":{"subject":"a/b"}}, which is then Base64-encoded as the
        // client context.
        JsonStringEncoder.getInstance().quoteAsString(source.getTopic(), sb);
        sb.append("\"}}");
        String clientContext =
                Base64.getEncoder().encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8));
        // Messages from event sources are always queued as Event invocations, so no result slot is
        // created for them.
        for (String arn : functionArns) {
            try {
                appendWorkToLambda(arn, payload, clientContext, InvocationType.Event);
            } catch (LambdaNotFoundException | WorkQueueFullException e) {
                logger.atError("append-work").setCause(e).kv("componentName", arn).log();
                succeeded = false;
            }
        }
        return succeeded;
    }

    /**
     * Append a work to a lambda.
     *
     * @param lambdaArn      lambda arn.
     * @param payload        payload to the lambda.
     * @param clientContext  client context that the lambda fn consumes.
     * @param invocationType type of invocation.
     * @throws LambdaNotFoundException If no lambda exists for this arn.
     * @throws WorkQueueFullException   If the queue is full.
     * @return the invocation id so the caller can check the status of this work if needed.
     */
    public String appendWorkToLambda(String lambdaArn, byte[] payload, String clientContext,
                                     InvocationType invocationType)
            throws LambdaNotFoundException, WorkQueueFullException {
        Lambda lambda = lambdas.get(lambdaArn);
        if (lambda == null) {
            throw new LambdaNotFoundException(lambdaArn);
        }
        // A fresh random UUID per call, so the same payload appended twice yields two independent
        // invocations.
        String invocationId = UUID.randomUUID().toString();
        WorkItem workItem = new WorkItem(invocationId, payload, clientContext, invocationType);
        if (!lambda.appendWork(workItem)) {
            throw new WorkQueueFullException(lambdaArn);
        }
        // Only RequestResponse work gets a result slot; Event work has nothing for getResult to
        // wait on, and getResult on its id throws UnknownInvocationIdException.
        if (InvocationType.RequestResponse.equals(workItem.getInvocationType())) {
            initializePendingWorkResults(workItem.getInvocationId());
        }
        return invocationId;
    }

    /**
     * instanceId is null for pinned lambdas; it is used only by the timeout path to remove a
     * non-pinned instance.
     */
    WorkItem getNextWork(String lambdaArn, @Nullable Integer instanceId)
            throws LambdaNotFoundException, InterruptedException {
        Lambda lambda = lambdas.get(lambdaArn);
        if (lambda == null) {
            throw new LambdaNotFoundException(lambdaArn);
        }

        // May block; interruption surfaces as InterruptedException.
        WorkItem item = lambda.getNextWork();
        // Arms a timer with the lambda's configured timeout for this invocation, replacing any
        // earlier entry for the same id. If it fires, a pinned lambda gets the error reported
        // against its component, while a non-pinned instance is removed from both the lambda and
        // the kernel, and then the item goes to handleTimedOutWorkItem.
        inProgressWorkItemMap.compute(item.getInvocationId(), (k, v) ->
                new ExpirableTask(service, () -> {
                    if (lambda.getConfig().isPinned()) {
                        logger.atError(WORK_ITEM_TIMEOUT_EVENT).kv(ITEM_KEY, k).kv("arn", lambdaArn)
                                .log("lambda work item timed out");
                        kernelWrapper.reportErrorFor(lambda.getConfig().getComponentName(),
                                new WorkItemTimeoutException(k, lambdaArn));
                    } else {
                        logger.atError(WORK_ITEM_TIMEOUT_EVENT).kv(ITEM_KEY, k).kv("arn", lambdaArn)
                                .kv("instanceId", instanceId).log("lambda work item timed out");
                        lambda.removeInstance(instanceId);
                        kernelWrapper.removeInstance(lambda.getConfig().getComponentName(), instanceId);
                    }
                    // Removed before the item is handled, so the timer that the next worker
                    // registers for a re-queued Event item stays.
                    inProgressWorkItemMap.remove(k);
                    handleTimedOutWorkItem(item, lambdaArn);
                }, lambda.getConfig().getTimeout().toMillis(), TimeUnit.MILLISECONDS));
        logger.atDebug("get-next-work").kv("arn", lambdaArn).kv(ITEM_KEY, item.getInvocationId()).log();
        return item;
    }

    /**
     * Blocks until the slot is filled by completeWork or by the timeout path, then cancels the
     * slot's expiry and drops the entry, so a second call for the same id throws
     * UnknownInvocationIdException.
     */
    WorkResult getResult(String lambdaArn, String invocationId)
            throws UnknownInvocationIdException, InterruptedException {
        BlockingQueue<ExpirableWorkResult> resultQueue = pendingWorkResults.get(invocationId);
        if (resultQueue == null) {
            throw new UnknownInvocationIdException(invocationId, lambdaArn);
        }
        ExpirableWorkResult result = resultQueue.take();
        result.cancel();
        pendingWorkResults.remove(invocationId);
        return result.getResult();
    }

    void completeWork(String lambdaArn, WorkItem item, WorkResult result)
            throws UnknownInvocationIdException, WorkItemTimeoutException {
        logger.atDebug("complete-work").kv("arn", lambdaArn).kv(ITEM_KEY, item.getInvocationId()).log();
        // Removing the timer first claims the item; null means the id was never handed out, was
        // already completed, or its timer already fired and removed it.
        ExpirableTask task = inProgressWorkItemMap.remove(item.getInvocationId());
        if (task == null) {
            throw new UnknownInvocationIdException(item.getInvocationId(), lambdaArn);
        }
        // A failed cancel is reported as a timeout, leaving the item to the timeout path and
        // rejecting this result.
        if (!task.cancel()) {
            throw new WorkItemTimeoutException(item.getInvocationId(), lambdaArn);
        }
        // Event results are discarded here; only RequestResponse results are passed on to
        // getResult.
        if (InvocationType.RequestResponse.equals(item.getInvocationType())) {
            updatePendingWorkResults(lambdaArn, item, result);
        }
    }

    /**
     * Initialize pending work result map.
     *
     * @param invocationId invocation id.
     */
    public void initializePendingWorkResults(String invocationId) {
        // Capacity one holds exactly one result per invocation; compute replaces any existing
        // queue for the id.
        pendingWorkResults.compute(invocationId, (k, v) -> new ArrayBlockingQueue<>(1));
    }

    /**
     * Update pending work result map.
     *
     * @param lambdaArn lambda arn.
     * @param item      work item.
     * @param result    work result.
     * @throws UnknownInvocationIdException In case of unknown work invocation id.
     * @throws WorkItemTimeoutException     In case of an error updating a pending work item.
     */
    public void updatePendingWorkResults(String lambdaArn, WorkItem item, WorkResult result)
            throws UnknownInvocationIdException, WorkItemTimeoutException {
        // Absent when the id was not a RequestResponse invocation, or its result was already
        // collected or expired.
        BlockingQueue<ExpirableWorkResult> resultQueue = pendingWorkResults.get(item.getInvocationId());
        if (resultQueue == null) {
            throw new UnknownInvocationIdException(item.getInvocationId(), lambdaArn);
        }
        // Wraps the result with an expiry that removes the pending entry after
        // getResultTimeoutInSecond seconds, so a result nobody collects does not stay in the map;
        // getResult cancels that expiry.
        ExpirableWorkResult expirableWorkResult = new ExpirableWorkResult(result, service,
                () -> pendingWorkResults.remove(result.getInvocationId()), getResultTimeoutInSecond,
                TimeUnit.SECONDS);
        if (!resultQueue.add(expirableWorkResult)) {
            throw new WorkItemTimeoutException(item.getInvocationId(), lambdaArn);
        }
    }

    /**
     * Returns the component name with an instance id for pooled lambdas, or with null when the
     * name has no integer id after its last '#'.
     */
    Pair<String, Integer> authenticateRequest(String token)
            throws InvalidTokenException {
        logger.atDebug("authenticate-Request").log();
        String serviceName = getServiceNameFromToken(token);

        // if serviceName is a pinned lambda the format is <componentName> only
        // otherwise, pooled lambda the format will be <componentName>#<id>
        int index = serviceName.lastIndexOf('#');
        // No '#' gives -1 and a leading '#' gives 0; both mean the whole name is the component
        // name.
        if (index <= 0 || index == serviceName.length()) {
            logger.atTrace().kv("componentName", serviceName).log("The client component is a pinned lambda");
            return new Pair<>(serviceName, null);
        }

        // check if "id" is an integer
        if (isInteger(serviceName.substring(index + 1))) {
            String componentName = serviceName.substring(0, index);
            // First Lambda whose component name matches; an integer suffix with no such lambda
            // makes the token invalid.
            Optional<Lambda> lambda =
                    lambdas.values().stream().filter(l -> componentName.equals(l.getConfig().getComponentName()))
                            .findFirst();

            if (!lambda.isPresent()) {
                throw new InvalidTokenException();
            }
            // parse the instanceId and confirm the instance that just came up
            int instanceId = Integer.parseInt(serviceName.substring(index + 1));
            lambda.get().confirmInstance(instanceId);
            return new Pair<>(componentName, instanceId);
        } else {
            // the part after '#' is no id, so the whole name is the component name
            logger.atTrace().kv("componentName", serviceName).log("The client component is not a pinned lambda");
            return new Pair<>(serviceName, null);
        }
    }

    String getServiceNameFromToken(String token)
            throws InvalidTokenException {
        // A token the kernel does not resolve to a service name is rejected.
        String serviceName = kernelWrapper.getServiceNameFromToken(token);
        if (serviceName == null) {
            throw new InvalidTokenException();
        }
        return serviceName;
    }

    /**
     * Refreshes the keep-alive of an existing lambda; an unknown ARN is only logged.
     */
    void updateLambdaStatus(String lambdaArn) {
        Lambda lambda = lambdas.get(lambdaArn);
        if (lambda == null) {
            logger.atWarn("update-lambda-status").kv("arn", lambdaArn).log("Lambda doesn't exist any more");
            return;
        }
        logger.atDebug("update-lambda-status").kv("arn", lambdaArn).log();
        lambda.updateKeepAlive();
    }

    Set<String> listAllLambdaArns() {
        // Returns a copy, so later puts and removals do not change the caller's set.
        return new HashSet<>(lambdas.keySet());
    }

    /**
     * Dispatches on source type; IoT Core failures are logged and not rethrown, and the source
     * stays mapped in eventSourceToLambdas either way.
     */
    private void subscribe(EventSource source) {
        logger.atDebug("subscribe-topic").kv("topic", source.getTopic()).log();
        if (Type.PUB_SUB.equals(source.getType())) {
            pubSubIPCEventStreamAgent
                    .subscribe(source.getTopic(), pubsubEventStreamCallback, LambdaManager.LAMBDA_MANAGER_SERVICE_NAME);
        } else if (Type.IOT_CORE.equals(source.getType())) {
            try {
                iotCoreClient.subscribe(
                        SubscribeRequest.builder().topic(source.getTopic()).callback(awsIotCallback).build());
            } catch (ExecutionException | InterruptedException | TimeoutException ex) {
                logger.atError().setCause(ex).log("Fail to subscribe to IoT Core");
            }
        } else {
            logger.atWarn("subscribe-topic").log("Unknown topic type {}", source.getTopic());
        }
    }

    /**
     * Passes the same callback instance that subscribe registered; IoT Core failures are only
     * logged.
     */
    private void unsubscribe(EventSource source) {
        logger.atDebug("unsubscribe-topic").kv("topic", source.getTopic()).log();
        if (Type.PUB_SUB.equals(source.getType())) {
            pubSubIPCEventStreamAgent
                    .unsubscribe(source.getTopic(), pubsubEventStreamCallback, LambdaManager.LAMBDA_MANAGER_SERVICE_NAME);
        } else if (Type.IOT_CORE.equals(source.getType())) {
            try {
                iotCoreClient.unsubscribe(
                        UnsubscribeRequest.builder().topic(source.getTopic()).callback(awsIotCallback).build());
            } catch (ExecutionException | InterruptedException | TimeoutException ex) {
                logger.atError().setCause(ex).log("Fail to unsubscribe to IoT Core");
            }
        } else {
            logger.atWarn("unsubscribe-topic").log("Unknown topic type {}", source.getTopic());
        }
    }

    /**
     * Event items are appended again to the same lambda if it still exists and its queue accepts
     * them, otherwise dropped with a log; RequestResponse items get a synthetic result so a
     * blocked getResult returns.
     */
    private void handleTimedOutWorkItem(WorkItem workItem, String lambdaArn) {
        InvocationType type = workItem.getInvocationType();
        if (InvocationType.Event.equals(type)) {
            logger.atDebug(WORK_ITEM_TIMEOUT_EVENT).kv(ITEM_KEY, workItem.getInvocationId())
                    .kv(INVOCATION_TYPE_KEY, type).kv("arn", lambdaArn).log();
            Lambda lambda = lambdas.get(lambdaArn);
            if (lambda == null) {
                logger.atWarn(WORK_ITEM_TIMEOUT_EVENT).kv(ITEM_KEY, workItem.getInvocationId())
                        .kv("arn", lambdaArn).log("Lambda doesn't exist any more");
                return;
            } else if (!lambda.appendWork(workItem)) {
                logger.atError(WORK_ITEM_TIMEOUT_EVENT).kv(ITEM_KEY, workItem.getInvocationId())
                        .kv("queue-size", lambda.getQueueSize())
                        .kv("arn", lambdaArn).log("The lambda work item queue is full and the work item is dropped");
            }
        } else if (type.equals(InvocationType.RequestResponse)) {
            logger.atDebug(WORK_ITEM_TIMEOUT_EVENT).kv(ITEM_KEY, workItem.getInvocationId())
                    .kv(INVOCATION_TYPE_KEY, type).kv("arn", lambdaArn).log();
            // Fallback body if JSON serialization of the timeout response fails; the JSON form
            // replaces it otherwise.
            byte[] payload = TIMEOUT_RESPONSE_MSG.getBytes();
            try {
                payload = MAPPER.writeValueAsBytes(new TimeoutResponse(TIMEOUT_RESPONSE_MSG));
            } catch (JsonProcessingException e) {
                logger.atError(WORK_ITEM_TIMEOUT_EVENT).kv(ITEM_KEY, workItem.getInvocationId())
                        .kv(INVOCATION_TYPE_KEY, type).kv("arn", lambdaArn).setCause(e).log();
            }
            // Carries the UNHANDLED_ERROR error type so the caller can tell it from a normal
            // result.
            WorkResult workResult = new WorkResult(workItem.getInvocationId(), payload, UNHANDLED_ERROR);
            // Goes into the same one-slot queue getResult waits on, with the same expiry as a
            // normal result.
            pendingWorkResults.get(workItem.getInvocationId()).add(new ExpirableWorkResult(workResult, service,
                    () -> pendingWorkResults.remove(workResult.getInvocationId()),
                    getResultTimeoutInSecond, TimeUnit.SECONDS));
        } else {
            logger.atError(WORK_ITEM_TIMEOUT_EVENT).kv(ITEM_KEY, workItem.getInvocationId())
                    .kv(INVOCATION_TYPE_KEY, type).kv("arn", lambdaArn).log("Unknown invocation type");
        }
    }
}
