/*
 * Tracks the node executions of one run as RouteNodeState objects keyed by their generated ids.
 * The directed links between executions are kept as lists of target state ids per source state id,
 * so routes link state ids, not node ids.
 */
package kd.ai.chatbi.flowengine.runtime.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class RuntimeRouteState {
    private final Map<String, List<String>> routes;
    private final Map<String, RouteNodeState> nodeStateMapping;

    public RuntimeRouteState() {
        this.routes = new HashMap<>();
        this.nodeStateMapping = new HashMap<>();
    }

    /**
     * Creating and registering in one step means any later route using this state's id can resolve
     * it.
     */
    public RouteNodeState createNodeState(String nodeId) {
        RouteNodeState state = new RouteNodeState(nodeId);
        nodeStateMapping.put(state.getId(), state);
        return state;
    }

    public void addRoute(String sourceNodeStateId, String targetNodeStateId) {
        // Pairs are not deduplicated; adding the same pair twice lists the target twice.
        this.routes.computeIfAbsent(sourceNodeStateId, k -> new ArrayList<>()).add(targetNodeStateId);
    }

    public List<RouteNodeState> getRoutesWithNodeStateBySourceNodeStateId(String sourceNodeStateId) {
        // An unknown source id gives an empty list, and target ids with no registered state are
        // dropped while the rest keep their insertion order.
        return Optional.ofNullable(routes.get(sourceNodeStateId))
                .orElseGet(Collections::emptyList).stream()
                .map(nodeStateMapping::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public Map<String, List<String>> getRoutes() {
        return routes;
    }

    public Map<String, RouteNodeState> getNodeStateMapping() {
        return nodeStateMapping;
    }

}
