// Stand-in for the host kernel: what a configuration event tells.
package com.aws.greengrass.config;

public enum WhatHappened {
    initialized, changed, childChanged, removed, childRemoved
}
