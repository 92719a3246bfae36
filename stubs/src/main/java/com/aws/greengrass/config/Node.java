// Stand-in for the host kernel: a node of the configuration tree.
package com.aws.greengrass.config;

public abstract class Node {
    private final String name;
    private final Topics parent;

    protected Node(String name, Topics parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public Topics getParent() {
        return parent;
    }

    /**
     * The dotted path from the root, e.g. services.Name.configuration.
     */
    public String getFullName() {
        if (parent == null || parent.getParent() == null) {
            return parent == null ? "" : name;
        }
        return parent.getFullName() + "." + name;
    }

    /**
     * Removes this node from its parent; its ancestors see childRemoved.
     */
    public void remove() {
        if (parent != null && parent.removeChild(this)) {
            fire(WhatHappened.removed);
            for (Topics t = parent; t != null; t = t.getParent()) {
                t.fireChild(WhatHappened.childRemoved, this);
            }
        }
    }

    void fireChanged() {
        fire(WhatHappened.changed);
        for (Topics t = parent; t != null; t = t.getParent()) {
            t.fireChild(WhatHappened.childChanged, this);
        }
    }

    abstract void fire(WhatHappened what);

    public abstract Object toPOJO();

    @Override
    public String toString() {
        return getFullName() + "=" + toPOJO();
    }
}
