// Stand-in for the host kernel: listener of a Topic.
package com.aws.greengrass.config;

public interface Subscriber {
    void published(WhatHappened what, Topic topic);
}
