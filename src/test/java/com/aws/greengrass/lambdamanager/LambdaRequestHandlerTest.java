/*
 * Exercises the HTTP contract of LambdaRequestHandler against a host with two pinned lambdas and
 * no worker processes. It covers invoking, a worker taking work and posting a result, and the
 * caller fetching that result. It also checks the status codes for malformed, unauthorised,
 * unknown and overflowing requests. Tokens map to identities in the host config, and worker-token
 * is added for Worker.
 */
package com.aws.greengrass.lambdamanager;

import com.aws.greengrass.lambdamanager.system.SecretManagerLambda;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aws.greengrass.lambdamanager.LambdaRequestHandler.HEADER_AUTH_TOKEN;
import static com.aws.greengrass.lambdamanager.LambdaRequestHandler.HEADER_CLIENT_CONTEXT;
import static com.aws.greengrass.lambdamanager.LambdaRequestHandler.HEADER_FUNCTION_ERROR;
import static com.aws.greengrass.lambdamanager.LambdaRequestHandler.HEADER_INVOCATION_ID;
import static com.aws.greengrass.lambdamanager.LambdaRequestHandler.HEADER_INVOCATION_TYPE;
import static com.aws.greengrass.lambdamanager.TestHost.PREFIX;
import static com.aws.greengrass.lambdamanager.TestHost.arn;
import static com.aws.greengrass.lambdamanager.TestHost.config;
import static com.aws.greengrass.lambdamanager.TestHost.lambda;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LambdaRequestHandlerTest {
    private static final String ARN = arn("Worker");
    /**
     * Full has a queue of one and is used to trigger the overflow response.
     */
    private static final String FULL_ARN = arn("Full");
    private static final String CALLER = "caller-token";

    @TempDir
    Path dir;
    private TestHost host;

    @BeforeEach
    void start() throws Exception {
        host = new TestHost(dir, config(
                lambda("Worker", "'arn': '" + ARN + "', 'timeoutInSeconds': 30, 'pinned': true", null),
                lambda("Full", "'arn': '" + FULL_ARN + "', 'timeoutInSeconds': 30, 'pinned': true, "
                        + "'maxQueueSize': 1", null))
                .replace("'caller-token': 'Caller'", "'caller-token': 'Caller', 'worker-token': 'Worker'"));
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void GIVEN_lambda_WHEN_invoked_THEN_accepted_with_invocation_id() throws Exception {
        // An Event invoke is accepted with 202, while RequestResponse answers 200. Both return an
        // invocation id for the later result lookup.
        HttpResponse<String> event = host.invoke(ARN, "Event", "e");
        assertEquals(202, event.statusCode());
        assertTrue(event.headers().firstValue(HEADER_INVOCATION_ID).isPresent());
        HttpResponse<String> call = host.invoke(ARN, "RequestResponse", "r");
        assertEquals(200, call.statusCode());
        assertTrue(call.headers().firstValue(HEADER_INVOCATION_ID).isPresent());
    }

    @Test
    void GIVEN_invocation_WHEN_worker_takes_work_and_posts_result_THEN_caller_gets_result() throws Exception {
        // Y3R4 is an opaque client context that must reach the worker unchanged.
        String id = host.invoke(ARN, "RequestResponse", "{\"in\":1}", HEADER_CLIENT_CONTEXT, "Y3R4")
                .headers().firstValue(HEADER_INVOCATION_ID).get();
        HttpResponse<String> work = host.send("GET", PREFIX + ARN + "/work", null, HEADER_AUTH_TOKEN, "worker-token");
        assertEquals(200, work.statusCode());
        assertEquals("{\"in\":1}", work.body());
        assertEquals(id, work.headers().firstValue(HEADER_INVOCATION_ID).get());
        assertEquals("Y3R4", work.headers().firstValue(HEADER_CLIENT_CONTEXT).get());

        // The worker posts the result with the invocation id and a function error, and the caller
        // receives both.
        assertEquals(200, host.send("POST", PREFIX + ARN + "/work", "{\"out\":2}", HEADER_AUTH_TOKEN,
                "worker-token", HEADER_INVOCATION_ID, id, HEADER_FUNCTION_ERROR, "Handled").statusCode());
        HttpResponse<String> result = host.send("GET", PREFIX + ARN, null, HEADER_AUTH_TOKEN, CALLER,
                HEADER_INVOCATION_ID, id);
        assertEquals(200, result.statusCode());
        assertEquals("{\"out\":2}", result.body());
        assertEquals(id, result.headers().firstValue(HEADER_INVOCATION_ID).get());
        assertEquals("Handled", result.headers().firstValue(HEADER_FUNCTION_ERROR).get());
    }

    @Test
    void GIVEN_bad_requests_WHEN_sent_THEN_refused_with_their_status() throws Exception {
        // Missing invocation type, unknown type, a path without an ARN and an unknown sub-path
        // each give 400. A missing or unknown token gives 401.
        assertEquals(400, host.send("POST", PREFIX + ARN, "", HEADER_AUTH_TOKEN, CALLER).statusCode());
        assertEquals(400, host.invoke(ARN, "Sometimes", "").statusCode());
        assertEquals(400, host.send("POST", "/2016-11-01/functions", "", HEADER_AUTH_TOKEN, CALLER).statusCode());
        assertEquals(400, host.send("GET", PREFIX + ARN + "/other", null, HEADER_AUTH_TOKEN, CALLER).statusCode());
        assertEquals(401, host.send("POST", PREFIX + ARN, "", HEADER_INVOCATION_TYPE, "Event").statusCode());
        assertEquals(401, host.send("POST", PREFIX + ARN, "", HEADER_AUTH_TOKEN, "nobody",
                HEADER_INVOCATION_TYPE, "Event").statusCode());
        // An unknown ARN gives 404, and the secret manager ARN is also 404 on this host.
        assertEquals(404, host.invoke(arn("None"), "Event", "").statusCode());
        assertEquals(404, host.invoke(SecretManagerLambda.SECRET_MANAGER_ARN, "RequestResponse", "{}").statusCode());
        // With maxQueueSize 1, the first event fills Full's queue and the second is refused with
        // 429.
        assertEquals(202, host.invoke(FULL_ARN, "Event", "").statusCode());
        assertEquals(429, host.invoke(FULL_ARN, "Event", "").statusCode());

        // A result lookup for an unknown invocation id is 404.
        assertEquals(404, host.send("GET", PREFIX + ARN, null, HEADER_AUTH_TOKEN, CALLER, HEADER_INVOCATION_ID,
                "unknown").statusCode());
        String id = host.invoke(ARN, "RequestResponse", "").headers().firstValue(HEADER_INVOCATION_ID).get();
        host.send("GET", PREFIX + ARN + "/work", null, HEADER_AUTH_TOKEN, "worker-token");
        String[] post = {HEADER_AUTH_TOKEN, "worker-token", HEADER_INVOCATION_ID, id};
        // The first result post succeeds, but posting again for the same id is 400, so a result is
        // accepted only once.
        assertEquals(200, host.send("POST", PREFIX + ARN + "/work", "", post).statusCode());
        assertEquals(400, host.send("POST", PREFIX + ARN + "/work", "", post).statusCode());
    }
}
