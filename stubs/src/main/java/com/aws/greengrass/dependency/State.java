// Stand-in for the host kernel: the lifecycle states of a service.
package com.aws.greengrass.dependency;

public enum State {
    NEW, INSTALLED, STARTING, RUNNING, STOPPING, FINISHED, ERRORED, BROKEN
}
