/*
 * Indexes routes by MQTT topic levels so a published topic can be matched against subscription
 * filters that use '+' and '#'. add walks or creates one child per level and stores the route at
 * the last node. retrieve walks the trie level by level, keeping every node that matches the level
 * exactly or by '+', and collecting the routes of any '#' child it passes.
 */
package com.aws.greengrass.lambdamanager.system.v1subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("PMD.AtLeastOneConstructor")
public class RouteTrie {
    private final String value;
    private final Map<String, RouteTrie> children = new HashMap<>();

    private final List<Route> routes = new ArrayList<>();

    public RouteTrie(String value) {
        this.value = value;
    }

    public void add(String subject, Route route) {
        RouteTrie current = this;
        // String.split drops trailing empty levels, so 'a/b/' is stored at the same node as 'a/b'.
        for (String topicLevel : subject.split("/")) {
            current = current.children.computeIfAbsent(topicLevel, k -> new RouteTrie(k));
        }

        // The duplicate check compares targets only, so two subscriptions with the same filter and
        // target keep just the first route.
        for (Route r : current.routes) {
            //If a route is already present for the target, don't add another.
            if (Objects.equals(r.getTarget(), route.getTarget())) {
                return;
            }
        }

        current.routes.add(route);
    }

    public List<Route> retrieve(String subject) {
        List<Route> result = new ArrayList<>();
        List<RouteTrie> paths = new ArrayList<>();
        String[] routeLevels = subject.split("/");

        // For '$' topics the first level must match exactly and root '+' or '#' children are
        // ignored, though later levels still honour wildcards.
        if (subject.startsWith("$")) {
            // No wildcards for topics that start with $
            RouteTrie childRoute = children.get(routeLevels[0]);
            if (childRoute != null) {
                paths.add(childRoute);
            }
        } else {
            paths = getMatchingChildPaths(routeLevels[0], result);
        }

        // Stops early once no path survives. For topic 'a/b', a route under 'a/#' is collected
        // while visiting node 'a', but topic 'a' alone never looks at a's '#' child.
        for (int iter = 1; iter < routeLevels.length && !paths.isEmpty(); iter++) {
            List<RouteTrie> newPaths = new ArrayList<>();
            for (RouteTrie path : paths) {
                List<RouteTrie> childrenPath = path.getMatchingChildPaths(routeLevels[iter], result);
                newPaths.addAll(childrenPath);
            }
            paths = newPaths;
        }

        for (RouteTrie path: paths) {
            result.addAll(path.routes);
        }

        return result;
    }

    private List<RouteTrie> getMatchingChildPaths(String routeLevel, List<Route> result) {
        List<RouteTrie> childPaths = new ArrayList<>();

        RouteTrie childRoute = children.get(routeLevel);
        if (childRoute != null) {
            childPaths.add(childRoute);
        }

        RouteTrie childRouteOfPlusPath = children.get("+");
        if (childRouteOfPlusPath != null) {
            childPaths.add(childRouteOfPlusPath);
        }

        RouteTrie childRouteOfPoundPath = children.get("#");
        if (childRouteOfPoundPath != null) {
            // '#' covers all remaining levels, so its routes go straight to the result instead of
            // continuing as a path.
            result.addAll(childRouteOfPoundPath.routes);
        }

        return childPaths;
    }
}
