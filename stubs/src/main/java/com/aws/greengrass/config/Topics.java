// Stand-in for the host kernel: an interior node of the configuration tree.
package com.aws.greengrass.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Topics extends Node implements Iterable<Node> {
    private final Map<String, Node> children = new LinkedHashMap<>();
    private final List<ChildChanged> watchers = new CopyOnWriteArrayList<>();

    public Topics(String name, Topics parent) {
        super(name, parent);
    }

    public Topics getRoot() {
        Topics t = this;
        while (t.getParent() != null) {
            t = t.getParent();
        }
        return t;
    }

    /**
     * Finds or creates the leaf at the path, creating interior nodes on the way.
     */
    public Topic lookup(String... path) {
        Topics t = lookupTopics(Arrays.copyOf(path, path.length - 1));
        synchronized (t) {
            Node n = t.children.computeIfAbsent(path[path.length - 1], k -> new Topic(k, t));
            if (!(n instanceof Topic)) {
                throw new IllegalArgumentException(n.getFullName() + " is not a leaf");
            }
            return (Topic) n;
        }
    }

    /**
     * Finds or creates the interior node at the path.
     */
    public Topics lookupTopics(String... path) {
        Topics t = this;
        for (String name : path) {
            Topics current = t;
            synchronized (current) {
                Node n = current.children.computeIfAbsent(name, k -> new Topics(k, current));
                if (!(n instanceof Topics)) {
                    throw new IllegalArgumentException(n.getFullName() + " is not an interior node");
                }
                t = (Topics) n;
            }
        }
        return t;
    }

    public Node findNode(String... path) {
        Node n = this;
        for (String name : path) {
            if (!(n instanceof Topics)) {
                return null;
            }
            n = ((Topics) n).getChild(name);
        }
        return n;
    }

    public Topic find(String... path) {
        Node n = findNode(path);
        return n instanceof Topic ? (Topic) n : null;
    }

    public Topics findTopics(String... path) {
        Node n = findNode(path);
        return n instanceof Topics ? (Topics) n : null;
    }

    public Topic findLeafChild(String name) {
        return find(name);
    }

    public Topics findInteriorChild(String name) {
        return findTopics(name);
    }

    @SuppressWarnings("unchecked")
    public <T> T findOrDefault(T dflt, String... path) {
        Topic t = find(path);
        return t == null || t.getOnce() == null ? dflt : (T) t.getOnce();
    }

    public synchronized Node getChild(String name) {
        return children.get(name);
    }

    synchronized boolean removeChild(Node n) {
        return children.remove(n.getName(), n);
    }

    public Topics subscribe(ChildChanged cc) {
        watchers.add(cc);
        cc.childChanged(WhatHappened.initialized, null);
        return this;
    }

    void fireChild(WhatHappened what, Node node) {
        watchers.forEach(w -> w.childChanged(what, node));
    }

    @Override
    void fire(WhatHappened what) {
        watchers.forEach(w -> w.childChanged(what, this));
    }

    /**
     * Merges nested maps into this node, creating what is missing.
     */
    @SuppressWarnings("unchecked")
    public void updateFromMap(Map<String, Object> map) {
        map.forEach((k, v) -> {
            if (v instanceof Map) {
                lookupTopics(k).updateFromMap((Map<String, Object>) v);
            } else {
                lookup(k).withValue(v);
            }
        });
    }

    @Override
    public synchronized Map<String, Object> toPOJO() {
        Map<String, Object> map = new LinkedHashMap<>();
        children.forEach((k, v) -> map.put(k, v.toPOJO()));
        return map;
    }

    @Override
    public synchronized Iterator<Node> iterator() {
        return new ArrayList<>(children.values()).iterator();
    }
}
