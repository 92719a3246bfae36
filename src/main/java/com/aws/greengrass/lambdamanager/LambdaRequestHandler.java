/*
 * Serves the HTTP protocol that spawned Lambda processes and their callers use to exchange
 * invocations, as one Netty handler shared by every channel. channelRead authenticates the
 * Authorization header through workManager, takes the function name from the fourth path segment
 * and routes by exact URI and method: POST on the function queues an invocation, GET on its work
 * URI hands the next item to a worker, POST there returns the worker's result, GET on the function
 * waits for that result, and POST on ping reports status. The two blocking GETs run on
 * executorService, and their futures are kept per channel so that a disconnect cancels them.
 * workItemsInProcess carries each item from the GET that hands it out to the POST that completes
 * it.
 */
package com.aws.greengrass.lambdamanager;

import com.aws.greengrass.lambdamanager.lib.io.netty.buffer.Unpooled;
import com.aws.greengrass.lambdamanager.lib.io.netty.channel.ChannelHandler;
import com.aws.greengrass.lambdamanager.lib.io.netty.channel.ChannelHandlerContext;
import com.aws.greengrass.lambdamanager.lib.io.netty.channel.ChannelId;
import com.aws.greengrass.lambdamanager.lib.io.netty.channel.ChannelInboundHandlerAdapter;
import com.aws.greengrass.lambdamanager.lib.io.netty.handler.codec.http.DefaultFullHttpResponse;
import com.aws.greengrass.lambdamanager.lib.io.netty.handler.codec.http.FullHttpRequest;
import com.aws.greengrass.lambdamanager.lib.io.netty.handler.codec.http.FullHttpResponse;
import com.aws.greengrass.lambdamanager.lib.io.netty.handler.codec.http.HttpHeaderNames;
import com.aws.greengrass.lambdamanager.lib.io.netty.handler.codec.http.HttpMethod;
import com.aws.greengrass.lambdamanager.lib.io.netty.handler.codec.http.HttpResponseStatus;
import com.aws.greengrass.lambdamanager.model.WorkItem;
import com.aws.greengrass.lambdamanager.model.WorkResult;
import com.aws.greengrass.lambdamanager.system.SystemLambda;
import com.aws.greengrass.lambdamanager.system.SystemLambdaManager;
import com.aws.greengrass.logging.api.Logger;
import com.aws.greengrass.logging.impl.LogManager;
import com.aws.greengrass.util.Pair;

import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.inject.Inject;

import static com.aws.greengrass.lambdamanager.lib.io.netty.handler.codec.http.HttpResponseStatus.ACCEPTED;
import static com.aws.greengrass.lambdamanager.lib.io.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static com.aws.greengrass.lambdamanager.lib.io.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;
import static com.aws.greengrass.lambdamanager.lib.io.netty.handler.codec.http.HttpResponseStatus.OK;
import static com.aws.greengrass.lambdamanager.lib.io.netty.handler.codec.http.HttpResponseStatus.TOO_MANY_REQUESTS;
import static com.aws.greengrass.lambdamanager.lib.io.netty.handler.codec.http.HttpVersion.HTTP_1_1;

/**
 * This is to handle work request messages from the spawned up Lambdas.
 */

@ChannelHandler.Sharable
public class LambdaRequestHandler extends ChannelInboundHandlerAdapter {

    //protocol constants
    public static final String FUNCTION_URI_PREFIX = "/2016-11-01/functions/";
    public static final String WORK_URI_SUFFIX = "/work";
    public static final String PING_URI_SUFFIX = "/ping";
    public static final String HEADER_AUTH_TOKEN = "Authorization";
    public static final String HEADER_CLIENT_CONTEXT = "X-Amz-Client-Context";
    public static final String HEADER_FUNCTION_ERROR = "X-Amz-Function-Error";
    public static final String HEADER_INVOCATION_TYPE = "X-Amz-Invocation-Type";
    public static final String HEADER_INVOCATION_ID = "X-Amz-InvocationId";
    public static final String INVOCATION_ID_KEY = "InvocationId";
    /**
     * Sent as the function error header when a result carries none, so that header is set on every
     * result response.
     */
    public static final String EMPTY_FUNC_ERROR = "";

    private final Logger logger = LogManager.getLogger(LambdaRequestHandler.class);

    /**
     * Items handed to a worker, keyed by invocation id; an entry is added just before the item is
     * written and removed by the matching POST of the result, so each handed-out item can be
     * claimed by only one result.
     */
    private final Map<String, WorkItem> workItemsInProcess = new ConcurrentHashMap<>();
    /**
     * The latest blocking task submitted for each connection; compute overwrites any earlier entry
     * for the same channel, so only the newest one is cancelled in channelInactive.
     */
    private final Map<ChannelId, Future<?>> futureMap = new ConcurrentHashMap<>();

    private final ExecutorService executorService;

    private final WorkManager workManager;
    private final SystemLambdaManager systemLambdaManager;

    @Inject
    public LambdaRequestHandler(WorkManager workManager, ExecutorService executorService,
                                SystemLambdaManager systemLambdaManager) {
        this.workManager = workManager;
        this.executorService = executorService;
        this.systemLambdaManager = systemLambdaManager;
    }

    /**
     * When the channel is disconnected, cancel the pending future in the background thread
     * so it does not stay blocked on it.
     *
     * @param ctx ChannelHandlerContext
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Removing rather than reading leaves no entry behind for a closed channel; cancel(true)
        // interrupts the thread running the task if it has already started.
        Future<?> future = futureMap.remove(ctx.channel().id());
        if (future != null) {
            future.cancel(true);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The aggregator in the server pipeline turns each request into one FullHttpRequest; any
        // other message falls through without a response.
        if (msg instanceof FullHttpRequest) {
            FullHttpRequest request = (FullHttpRequest) msg;
            String uri = request.uri();
            logger.atDebug().log("Received http request {}", uri);
            try {
                // Authentication runs before any routing, so a request without the Authorization
                // header gets 401 even for an unknown URI; the right side of the returned pair,
                // possibly null, is the instance id passed to the work poll.
                Pair<String, Integer> instanceId = validateAuthToken(request);
                // Throws MalformedURLException for URIs with three or fewer segments, which the
                // catch below answers with 400.
                String lambdaArn = getLambdaNameFromUri(uri);
                HttpMethod method = request.method();
                String workItemInvocationId = request.headers().get(HEADER_INVOCATION_ID);

                // Each branch rebuilds the expected URI from the extracted name and compares it
                // whole, so for example /2016-11-01/functions/f/other matches none of them and
                // falls to the final 400.
                if (uri.equals(FUNCTION_URI_PREFIX + lambdaArn + WORK_URI_SUFFIX)) {
                    if (method.equals(HttpMethod.GET)) {

                        // A null instance id goes through the two-argument overload, which itself
                        // passes null, so both calls reach getNextWork the same way.
                        if (instanceId.getRight() == null) {
                            handleGetWorkItem(ctx, lambdaArn);
                        } else {
                            handleGetWorkItem(ctx, lambdaArn, instanceId.getRight());
                        }

                    } else if (method.equals(HttpMethod.POST)) {
                        handlePostWorkResult(ctx, lambdaArn, workItemInvocationId, request);
                    } else {
                        logAndReturnError(ctx, HttpResponseStatus.BAD_REQUEST,
                                String.format("Unsupported HTTP method %s", method.name()));
                    }
                } else if (uri.equals(FUNCTION_URI_PREFIX + lambdaArn)) {
                    if (method.equals(HttpMethod.GET)) {
                        handleGetWorkResult(ctx, lambdaArn, workItemInvocationId);
                    } else if (method.equals(HttpMethod.POST)) {
                        handlePostWorkItem(ctx, lambdaArn, request);
                    } else {
                        logAndReturnError(ctx, HttpResponseStatus.BAD_REQUEST,
                                String.format("Unsupported HTTP method %s", method.name()));
                    }
                } else if (uri.equals(FUNCTION_URI_PREFIX + lambdaArn + PING_URI_SUFFIX)) {
                    if (method.equals(HttpMethod.POST)) {
                        handlePostLambdaStatus(ctx, lambdaArn);
                    } else {
                        logAndReturnError(ctx, HttpResponseStatus.BAD_REQUEST,
                                String.format("Unsupported HTTP method %s", method.name()));
                    }
                } else {
                    logAndReturnError(ctx, HttpResponseStatus.BAD_REQUEST,
                            String.format("Unsupported HTTP uri %s", uri));
                }
            } catch (InvalidTokenException ite) {
                logAndReturnError(ctx, HttpResponseStatus.UNAUTHORIZED, ite);
            } catch (MalformedURLException mue) {
                logAndReturnError(ctx, HttpResponseStatus.BAD_REQUEST,
                        String.format("Unsupported HTTP uri %s", uri));
            } finally {
                // The request is reference counted and released once routing returns; the
                // executor-run handlers capture only the name and header values, and the POST
                // handlers copy the body synchronously before this point.
                request.release();
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Any exception in the pipeline gets a 500 carrying its message, and then the connection
        // is closed.
        logAndReturnError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, cause);
        ctx.close();
    }

    private Pair<String, Integer> validateAuthToken(FullHttpRequest request) throws InvalidTokenException {
        String token = request.headers().get(HEADER_AUTH_TOKEN);
        // A missing header is rejected before workManager sees the token; the pair it returns
        // holds the request source on the left and an instance id on the right.
        if (token == null) {
            throw new InvalidTokenException();
        }
        return workManager.authenticateRequest(token);
    }

    private void handleGetWorkItem(ChannelHandlerContext ctx, String functionArn) {
        handleGetWorkItem(ctx, functionArn, null);
    }

    private void handleGetWorkItem(ChannelHandlerContext ctx, String functionArn, Integer instanceId) {
        logger.atDebug("get-work-item").kv("arn", functionArn).log();
        // getNextWork can wait for work, so it runs on executorService rather than on the event
        // loop; the future is stored under the channel id so a disconnect can cancel the wait.
        futureMap.compute(ctx.channel().id(), (k, v) -> executorService.submit(() -> {
            try {
                WorkItem item = workManager.getNextWork(functionArn, instanceId);
                // The payload array is wrapped without copying, and the content length set below
                // is its length in bytes.
                FullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1, OK, Unpooled.wrappedBuffer(item.getPayload()));
                response.headers().set(HEADER_INVOCATION_ID, item.getInvocationId());
                // A null client context is sent as an empty header value, so the header is present
                // on every work item response.
                String clientContext = "";
                if (item.getClientContext() != null) {
                    clientContext = item.getClientContext();
                }
                response.headers().set(HEADER_CLIENT_CONTEXT, clientContext);
                response.headers().set(HttpHeaderNames.CONTENT_LENGTH, item.getPayload().length);
                // Recorded before the write, so the worker cannot post a result for this id before
                // the entry exists.
                workItemsInProcess.put(item.getInvocationId(), item);
                // Called from an executor thread; Netty hands the write over to the channel's
                // event loop.
                ctx.writeAndFlush(response);
            } catch (LambdaNotFoundException lnfe) {
                logAndReturnError(ctx, HttpResponseStatus.BAD_REQUEST, lnfe);
            } catch (InterruptedException e) {
                logger.atInfo("get-work-item")
                        .kv("arn", functionArn)
                        .log("Get work operation got interrupted");
                // Restores the interrupt flag; no response is written, since the wait has been
                // abandoned.
                Thread.currentThread().interrupt();
            }
        }));
    }
    private void handlePostWorkResult(ChannelHandlerContext ctx, String functionArn, String invocationId,
                                      FullHttpRequest request) {
        logger.atDebug("post-work-result").kv("arn", functionArn).kv(INVOCATION_ID_KEY, invocationId).log();
        // remove does the lookup and the claim in one step, so a second POST with the same id, or
        // an id never handed out, gets 400.
        WorkItem originalWorkItem = workItemsInProcess.remove(invocationId);
        if (originalWorkItem == null) {
            logAndReturnError(ctx, HttpResponseStatus.BAD_REQUEST,
                    String.format("The invocation id %s in the postWorkResult doesn't exist", invocationId));
        } else {
            // Copies the body out of the request buffer while the request is still held, because
            // channelRead releases it afterwards.
            byte[] payload = new byte[request.content().readableBytes()];
            request.content().readBytes(payload);
            WorkResult result = new WorkResult(invocationId, payload,
                    request.headers().get(HEADER_FUNCTION_ERROR));
            try {
                // On success the reply is an empty 200 that echoes the invocation id; completeWork
                // failures for an unknown or timed-out item become 400, and the item is not put
                // back into workItemsInProcess.
                workManager.completeWork(functionArn, originalWorkItem, result);
                FullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1,
                        HttpResponseStatus.OK);
                response.headers().set(HEADER_INVOCATION_ID, invocationId);
                response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
                ctx.writeAndFlush(response);
            } catch (UnknownInvocationIdException | WorkItemTimeoutException e) {
                logAndReturnError(ctx, HttpResponseStatus.BAD_REQUEST, e);
            }
        }
    }

    private void handleGetWorkResult(ChannelHandlerContext ctx, String functionArn, String invocationId) {
        logger.atDebug("get-work-result").kv("arn", functionArn).kv(INVOCATION_ID_KEY, invocationId).log();
        // getResult can wait for the worker's result, so like the work poll it runs off the event
        // loop and is cancelled if the caller disconnects.
        futureMap.compute(ctx.channel().id(), (k, v) -> executorService.submit(() -> {
            try {
                WorkResult result = workManager.getResult(functionArn, invocationId);
                FullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1, OK
                        , Unpooled.wrappedBuffer(result.getOutput()));
                response.headers().set(HEADER_INVOCATION_ID, result.getInvocationId());
                String funcError = result.getFuncError() == null ? EMPTY_FUNC_ERROR : result.getFuncError();
                response.headers().set(HEADER_FUNCTION_ERROR, funcError);
                response.headers().set(HttpHeaderNames.CONTENT_LENGTH, result.getOutput().length);
                ctx.writeAndFlush(response);
            } catch (UnknownInvocationIdException uiie) {
                // An unknown invocation id is answered with 404 here, unlike the 400 used for the
                // same exception when a result is posted.
                logAndReturnError(ctx, HttpResponseStatus.NOT_FOUND, uiie);
            } catch (InterruptedException e) {
                logger.atInfo("get-work-result")
                        .kv(INVOCATION_ID_KEY, invocationId)
                        .log("Get work operation is interrupted.");
                Thread.currentThread().interrupt();
            }
        }));
    }

    private void handlePostWorkItem(ChannelHandlerContext ctx, String functionArn, FullHttpRequest request) {
        // check for a supported invocation type
        String invocationType = request.headers().get(HEADER_INVOCATION_TYPE);
        // The invocation type must be exactly Event or RequestResponse; checking both names first
        // keeps the valueOf call further down from throwing.
        if (invocationType == null) {
            logAndReturnError(ctx, BAD_REQUEST,
                    "Missing invocation type in the postWorkItem request.");
            return;
        }
        if(!invocationType.equals(WorkItem.InvocationType.Event.name())
                && !invocationType.equals(WorkItem.InvocationType.RequestResponse.name())) {
            logAndReturnError(ctx, BAD_REQUEST,
                    String.format("Invalid invocation type %s in the postWorkItem request.", invocationType));
            return;
        }

        String clientContext = request.headers().get(HEADER_CLIENT_CONTEXT);
        if (clientContext == null) {
            clientContext = "";
        }
        byte[] payload = new byte[request.content().readableBytes()];
        request.content().readBytes(payload);
        try {
            String invocationId;

            // route everything targeted to system lambdas
            Optional<SystemLambda> sysLambdaOptional = systemLambdaManager.getSystemLambda(functionArn);

            if (sysLambdaOptional.isPresent()) {
                // The token has already passed validateAuthToken in channelRead; authenticating it
                // again here retrieves the source from the left of the pair, and the system lambda
                // receives that source with the work.
                String token = request.headers().get(HEADER_AUTH_TOKEN);
                // Get the request source from the token.
                String source = workManager.authenticateRequest(token).getLeft();

                // append work to the system lambda
                invocationId = sysLambdaOptional.get().appendWork(source, payload, clientContext);
            } else {
                // append work to regular lambdas
                invocationId = workManager.appendWorkToLambda(functionArn, payload, clientContext,
                        WorkItem.InvocationType.valueOf(invocationType));
            }

            // Event invocations are acknowledged with 202 and RequestResponse with 200; either way
            // the body is empty, and the invocation id header carries the id that a later GET on
            // the function URI is keyed on.
            HttpResponseStatus responseStatus = invocationType.equals(WorkItem.InvocationType.Event.name())? ACCEPTED: OK;
            FullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1, responseStatus);
            response.headers().set(HEADER_INVOCATION_ID, invocationId);
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
            ctx.writeAndFlush(response);
            logger.atDebug("post-work-item").kv("arn", functionArn).kv(INVOCATION_ID_KEY, invocationId).log();
        } catch (LambdaNotFoundException lnfe) {
            logAndReturnError(ctx, NOT_FOUND, lnfe);
        } catch (WorkQueueFullException wqfe) {
            logAndReturnError(ctx, TOO_MANY_REQUESTS, wqfe);
        } catch (InvalidTokenException ite) {
            logAndReturnError(ctx, HttpResponseStatus.UNAUTHORIZED, "Invalid token");
        } catch (BadRequestException | UnknownInvocationIdException | WorkItemTimeoutException e) {
            logAndReturnError(ctx, BAD_REQUEST, e);
        }
    }

    private void handlePostLambdaStatus(ChannelHandlerContext ctx, String functionArn) {
        logger.atDebug("post-lambda-status").kv("arn", functionArn).log();
        // Ping only forwards the function name to updateLambdaStatus and answers with an empty 200
        // once that call returns; it accepts POST only.
        workManager.updateLambdaStatus(functionArn);
        FullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1,
                HttpResponseStatus.OK);
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
        ctx.writeAndFlush(response);
    }

    /**
     * Get the function name segment of the uri.
     */
    private String getLambdaNameFromUri(String uri) throws MalformedURLException {
        // Worked example: /2016-11-01/functions/f/work splits into "", 2016-11-01, functions, f
        // and work, so index 3 is f; /2016-11-01/functions gives only three parts and is rejected.
        String[] parts = uri.split("/");
        //the first part before the first "/" should be empty
        if (parts.length <= 3) {
            throw new MalformedURLException("Malformed request URI: " + uri);
        }
        return parts[3];
    }

    private void logAndReturnError(ChannelHandlerContext ctx, HttpResponseStatus status, Throwable e) {
        logger.atError().cause(e).log();

        // Only the exception message goes into the response body; the full cause goes to the log.
        returnError(ctx, status, e.getMessage());
    }

    private void logAndReturnError(ChannelHandlerContext ctx, HttpResponseStatus status, String msg) {
        logger.atError().log(msg);

        returnError(ctx, status, msg);
    }

    private void returnError(ChannelHandlerContext ctx, HttpResponseStatus status, String msg) {
        // Content length uses the UTF-8 byte count, which can exceed the character count for
        // non-ASCII messages.
        byte[] body = msg.getBytes(StandardCharsets.UTF_8);
        FullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1, status,
                Unpooled.wrappedBuffer(body));
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.length);
        ctx.writeAndFlush(response);
    }
}
