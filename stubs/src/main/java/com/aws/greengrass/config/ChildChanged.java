// Stand-in for the host kernel: listener of a Topics and its descendants.
package com.aws.greengrass.config;

public interface ChildChanged {
    void childChanged(WhatHappened what, Node node);
}
