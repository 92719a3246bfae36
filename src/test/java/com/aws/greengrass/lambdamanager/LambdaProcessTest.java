/*
 * Starts real shell processes as Lambda workers and checks the process side of the manager. It
 * covers work timeouts that retry events or fail calls, and status pings that keep pinned lambdas
 * alive. It also covers on-demand instances that start, go idle and are reused, the environment
 * each process receives, and the per-lambda log pipes. Helpers build pinned or on-demand component
 * JSON and wrap the invoke, take-work and service-lookup calls.
 */
package com.aws.greengrass.lambdamanager;

import com.aws.greengrass.dependency.State;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aws.greengrass.lambdamanager.LambdaRequestHandler.HEADER_AUTH_TOKEN;
import static com.aws.greengrass.lambdamanager.LambdaRequestHandler.HEADER_FUNCTION_ERROR;
import static com.aws.greengrass.lambdamanager.LambdaRequestHandler.HEADER_INVOCATION_ID;
import static com.aws.greengrass.lambdamanager.TestHost.PREFIX;
import static com.aws.greengrass.lambdamanager.TestHost.arn;
import static com.aws.greengrass.lambdamanager.TestHost.config;
import static com.aws.greengrass.lambdamanager.TestHost.lambda;
import static com.aws.greengrass.lambdamanager.TestHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Lambdas whose processes the host runs.
 */
class LambdaProcessTest {
    /**
     * Keeps a worker process alive without it ever fetching or answering work. The tests therefore
     * drive the HTTP protocol themselves, using the worker's token.
     */
    private static final String SLEEP = "exec sleep 60";

    @TempDir
    Path dir;

    private static String pinned(String name, String more, String run) {
        return lambda(name, "'arn': '" + arn(name) + "', 'pinned': true, " + more, run);
    }

    private static String onDemand(String name, String run) {
        // On-demand limits are small enough to observe: a 1 s work timeout and idle time, a queue
        // of 4, and at most 2 instances.
        return lambda(name, "'arn': '" + arn(name) + "', 'pinned': false, 'timeoutInSeconds': 1, "
                + "'maxIdleTimeInSeconds': 1, 'maxQueueSize': 4, 'maxInstancesCount': 2", run);
    }

    private String invoke(TestHost host, String name, String type) throws Exception {
        // Only the invocation id header is returned; the status and body are not checked here.
        return host.invoke(arn(name), type, "in").headers().firstValue(HEADER_INVOCATION_ID).get();
    }

    private String takeWork(TestHost host, String name, String token) throws Exception {
        // Takes the next work item as the worker with the given token and returns its invocation
        // id.
        return host.send("GET", PREFIX + arn(name) + "/work", null, HEADER_AUTH_TOKEN, token)
                .headers().firstValue(HEADER_INVOCATION_ID).get();
    }

    private UserLambdaService service(TestHost host, String name) throws Exception {
        return (UserLambdaService) host.kernel.locate(name);
    }

    @Test
    void GIVEN_work_taken_WHEN_not_answered_in_time_THEN_retried_or_unhandled_and_worker_replaced()
            throws Exception {
        try (TestHost host = new TestHost(dir, config(pinned("P", "'timeoutInSeconds': 1", SLEEP),
                onDemand("Q", SLEEP)))) {
            String worker = host.tokenOf("P");
            String event = invoke(host, "P", "Event");
            assertEquals(event, takeWork(host, "P", worker));
            // The same event is handed out again after the 1 s timeout, so a timed-out Event is
            // retried rather than dropped.
            assertEquals(event, takeWork(host, "P", worker));
            // The timeout also errors the pinned service P.
            host.assertLogged("service-errored", "serviceName=P", "WorkItemTimeoutException");
            // A late result for the retried event is still accepted with 200.
            assertEquals(200, host.send("POST", PREFIX + arn("P") + "/work", "out", HEADER_AUTH_TOKEN, worker,
                    HEADER_INVOCATION_ID, event).statusCode());

            // A RequestResponse call that times out is not retried. The caller's result reports
            // Unhandled with the timeout message body.
            String call = invoke(host, "P", "RequestResponse");
            assertEquals(call, takeWork(host, "P", worker));
            HttpResponse<String> result = host.send("GET", PREFIX + arn("P"), null, HEADER_AUTH_TOKEN,
                    "caller-token", HEADER_INVOCATION_ID, call);
            assertEquals("Unhandled", result.headers().firstValue(HEADER_FUNCTION_ERROR).get());
            assertEquals("{\"message\":\"Work processing timeout\"}", result.body());

            String onDemandEvent = invoke(host, "Q", "Event");
            // For on-demand Q, the timeout removes instance 1. The token is looked up again
            // because a fresh instance with the same id receives the same event.
            assertEquals(onDemandEvent, takeWork(host, "Q", host.tokenOf("Q#1")));
            host.assertLogged("remove-instance", "componentName=Q", "instanceId=1");
            assertEquals(onDemandEvent, takeWork(host, "Q", host.tokenOf("Q#1")));
        }
    }

    @Test
    void GIVEN_pinned_lambda_WHEN_pings_stop_THEN_errored_and_restarted() throws Exception {
        // statusTimeoutInSeconds of 1 requires K to ping within each second. The script appends a
        // line to runs on every start, so restarts can be counted.
        try (TestHost host = new TestHost(dir, config(pinned("K", "'timeoutInSeconds': 30, "
                + "'statusTimeoutInSeconds': 1", "echo run >> runs; exec sleep 60")))) {
            String token = host.tokenOf("K");
            // Ten pings 300 ms apart span about 3 s, longer than the status timeout. Staying
            // RUNNING with a single run therefore shows that each ping resets the timer.
            for (int i = 0; i < 10; i++) {
                assertEquals(200, host.send("POST", PREFIX + arn("K") + "/ping", "", HEADER_AUTH_TOKEN, token)
                        .statusCode());
                Thread.sleep(300);
            }
            UserLambdaService service = service(host, "K");
            assertEquals(State.RUNNING, service.getState());
            Path runs = host.kernel.getNucleusPaths().workPath("K").resolve("runs");
            assertEquals(1, Files.readAllLines(runs).size());

            // Once pings stop, a StatusTimeoutException errors K and its process starts again,
            // which leaves a second line in runs.
            host.assertLogged("service-errored", "serviceName=K", "StatusTimeoutException");
            waitFor(() -> lines(runs) == 2 && service.getState() == State.RUNNING, "a restart");
        }
    }

    /**
     * Returns 0 while the file does not exist yet, so polling can wait for it to be created.
     */
    private static int lines(Path file) {
        try {
            return Files.readAllLines(file).size();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Instances may be absent, so a null service maps to a null state.
     */
    private static State stateOf(UserLambdaService service) {
        return service == null ? null : service.getState();
    }

    @Test
    void GIVEN_on_demand_lambda_WHEN_work_comes_and_goes_THEN_instances_start_idle_and_are_reused()
            throws Exception {
        try (TestHost host = new TestHost(dir, config(onDemand("D", SLEEP)))) {
            UserLambdaService base = service(host, "D");
            // The base service of an on-demand lambda stays FINISHED and runs no process itself.
            // Its instances are numbered from 1.
            assertEquals(State.FINISHED, base.getState());
            invoke(host, "D", "Event");
            takeWork(host, "D", host.tokenOf("D#1"));
            UserLambdaService first = base.getInstance(1);
            waitFor(() -> first.getState() == State.RUNNING, "a running instance");
            assertEquals(State.FINISHED, base.getState());

            // After the 1 s idle time with no work, instance 1 is removed and stopped.
            waitFor(() -> base.getInstance(1) == null && first.getState() == State.FINISHED, "idle removal");
            host.assertLogged("remove-idle-instance", "instanceId=1");
            // Three events against a limit of two instances: instance 1 comes back, a second
            // instance starts for the queued work, and no third appears.
            for (int i = 0; i < 3; i++) {
                invoke(host, "D", "Event");
            }
            waitFor(() -> stateOf(base.getInstance(1)) == State.RUNNING, "a reused instance");
            // assertSame shows the removed instance object is reused, not rebuilt.
            assertSame(first, base.getInstance(1));
            waitFor(() -> stateOf(base.getInstance(2)) == State.RUNNING, "a second instance for the queue");
            assertEquals(null, base.getInstance(3));
        }
    }

    @Test
    void GIVEN_lambda_process_WHEN_run_THEN_it_sees_its_environment_and_ends_with_the_host() throws Exception {
        // Each process writes its environment and pid to files named by worker id: 0 for the
        // pinned lambda, 1 for the first on-demand instance.
        String record = "env > env-$AWS_GREENGRASS_LAMBDA_WORKER_ID; echo $$ > pid-$AWS_GREENGRASS_LAMBDA_WORKER_ID; "
                + SLEEP;
        // The stream manager port, a posix user and a setenv are configured so each one's effect
        // on the environment can be checked.
        String json = config("'aws.greengrass.StreamManager': {'configuration': {'port': 8088}}",
                pinned("E", "'timeoutInSeconds': 30, 'runWith': {'posixUser': 'u1:g1'}", record)
                        .replace("'lifecycle': {", "'lifecycle': {'setenv': {'FOO': 'bar'}, "),
                onDemand("F", record));
        TestHost host = new TestHost(dir, json);
        Path e = host.kernel.getNucleusPaths().workPath("E");
        Path f = host.kernel.getNucleusPaths().workPath("F");
        // On-demand F only starts a process once it has work, hence the invoke.
        invoke(host, "F", "Event");
        waitFor(() -> lines(e.resolve("pid-0")) == 1 && lines(f.resolve("pid-1")) == 1, "both processes");
        List<String> env = Files.readAllLines(e.resolve("env-0"));
        // LOG_DIR is per worker under the lambda's work path, e.g. logs/0 for worker 0.
        assertTrue(env.contains("LOG_DIR=" + e.resolve("logs").resolve("0").toAbsolutePath()));
        assertTrue(env.contains("LOG_LEVEL=INFO"));
        assertTrue(env.contains("AWS_GREENGRASS_LAMBDA_LINUX_PROCESS_PARAMS={\"user\": \"u1\",\"group\": \"g1\"}"));
        assertTrue(env.contains("STREAM_MANAGER_SERVER_PORT=8088"));
        assertTrue(env.contains("AWS_GREENGRASS_LAMBDA_MESSAGE_PORT=" + host.port()));
        assertTrue(env.contains("FOO=bar"));
        List<String> instanceEnv = Files.readAllLines(f.resolve("env-1"));
        assertTrue(instanceEnv.contains("AWS_GREENGRASS_LAMBDA_WORKER_ID=1"));
        // Without runWith, the instance gets nobody/nogroup as its process user and group.
        assertTrue(instanceEnv.contains(
                "AWS_GREENGRASS_LAMBDA_LINUX_PROCESS_PARAMS={\"user\": \"nobody\",\"group\": \"nogroup\"}"));
        Path resolv = Paths.get("/etc/resolv.conf");
        // The host's resolv.conf is copied into the lambda's work/dns tree.
        assertEquals(Files.readString(resolv), Files.readString(e.resolve("work/dns/etc/resolv.conf")));

        Optional<ProcessHandle> pinned = ProcessHandle.of(Long.parseLong(Files.readString(e.resolve("pid-0")).trim()));
        Optional<ProcessHandle> instance =
                ProcessHandle.of(Long.parseLong(Files.readString(f.resolve("pid-1")).trim()));
        assertTrue(pinned.get().isAlive() && instance.get().isAlive());
        // Closing the host must end both processes, including the on-demand instance.
        host.close();
        assertFalse(pinned.get().isAlive());
        assertFalse(instance.get().isAlive());
    }

    @Test
    void GIVEN_lambda_WHEN_it_writes_to_log_pipes_THEN_host_logs_the_lines_at_their_level() throws Exception {
        // The script opens fds 3 and 4 on the warn and fatal pipes under LOG_DIR and writes one
        // line to each.
        TestHost host = new TestHost(dir, config(pinned("L", "'timeoutInSeconds': 30",
                "exec 3>$LOG_DIR/warn 4>$LOG_DIR/fatal; echo hello-warn >&3; echo boom >&4; " + SLEEP)));
        // Lines are logged with the lambda name as a prefix. Fatal lines appear at ERROR with a
        // FATAL: prefix.
        host.assertLogged("[WARN]", "L: hello-warn");
        host.assertLogged("[ERROR]", "L: FATAL: boom");
        Path logs = host.kernel.getNucleusPaths().workPath("L").resolve("logs").resolve("0");
        // An info pipe exists beside the others, and the whole log directory is gone after close.
        assertTrue(Files.exists(logs.resolve("info")));
        host.close();
        assertFalse(Files.exists(logs));
    }
}
