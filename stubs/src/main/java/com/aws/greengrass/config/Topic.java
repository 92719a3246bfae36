// Stand-in for the host kernel: a leaf of the configuration tree.
package com.aws.greengrass.config;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class Topic extends Node {
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private volatile Object value;

    Topic(String name, Topics parent) {
        super(name, parent);
    }

    public Object getOnce() {
        return value;
    }

    /**
     * Sets the value only when there is none, without telling anyone.
     */
    public Topic dflt(Object v) {
        if (value == null) {
            value = v;
        }
        return this;
    }

    /**
     * Sets the value; a change is told to this topic's subscribers and to every ancestor.
     */
    public Topic withValue(Object v) {
        if (!Objects.equals(value, v)) {
            value = v;
            fireChanged();
        }
        return this;
    }

    public Topic subscribe(Subscriber s) {
        subscribers.add(s);
        s.published(WhatHappened.initialized, this);
        return this;
    }

    @Override
    void fire(WhatHappened what) {
        subscribers.forEach(s -> s.published(what, this));
    }

    @Override
    public Object toPOJO() {
        return value;
    }
}
