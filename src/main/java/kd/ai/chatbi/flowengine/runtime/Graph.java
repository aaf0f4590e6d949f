/*
 * Builds the graph a run walks from its config map. Every node is first indexed by id and each
 * edge turned into a GraphEdge with an optional run condition. A breadth-first walk from the root
 * then keeps only the reachable nodes and the edges between them. The resulting node order, config
 * lookup and outgoing edge lists are what GraphEngine uses to walk and branch, while the incoming
 * edges go only to LLMAnswerGenerateRouteHelp.
 */
package kd.ai.chatbi.flowengine.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.flowengine.condition.RunCondition;
import kd.ai.chatbi.flowengine.exception.FlowEngineException;
import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;
import kd.ai.chatbi.flowengine.runtime.entities.LLMAnswerGenerateRouteHelp;

/**
 * The nodes reachable from a root node along the edges of a graph config
 * {"nodes": [{"id": ..., "data": {"type": ...}}], "edges": [{"source", "target", "sourceHandle"}]}.
 */
public class Graph {
    private final String rootNodeId;
    private final List<String> nodeIds;
    private final Map<String, Map<String, Object>> nodeIdConfigMapping;
    private final Map<String, List<GraphEdge>> edgeMapping;
    private final LLMAnswerGenerateRouteHelp llmAnswerGenerateRouteHelp;

    private Graph(String rootNodeId, List<String> nodeIds, Map<String, Map<String, Object>> nodeIdConfigMapping,
                  Map<String, List<GraphEdge>> edgeMapping, Map<String, List<GraphEdge>> reverseEdgeMapping) {
        this.rootNodeId = rootNodeId;
        this.nodeIds = nodeIds;
        this.nodeIdConfigMapping = nodeIdConfigMapping;
        this.edgeMapping = edgeMapping;
        // The route help is computed once, from the reachable nodes and incoming edges, so it sees
        // the same pruned graph as the engine.
        this.llmAnswerGenerateRouteHelp = LLMAnswerGenerateRouteHelp.init(nodeIdConfigMapping, reverseEdgeMapping);
    }

    /**
     * A null rootNodeId means the node of type start. An edge whose sourceHandle is absent or
     * "source" is always taken, one with another handle carries a branch_identify run condition,
     * and one with "run_condition" carries that.
     */
    public static Graph init(Map<String, Object> graphConfig, String rootNodeId) {
        Map<String, Map<String, Object>> allNodes = new LinkedHashMap<>();
        // Node ids are turned into strings, so a numeric id 1 and a string id "1" are one key; a
        // later node with the same id replaces the earlier one.
        for (Map<String, Object> node : (List<Map<String, Object>>) graphConfig.getOrDefault("nodes", Collections.emptyList())) {
            allNodes.put(String.valueOf(node.get("id")), node);
            Map<String, Object> data = (Map<String, Object>) node.getOrDefault("data", Collections.emptyMap());
            // When there are several start nodes, the first in config order becomes the root,
            // since rootNodeId is no longer null after it.
            if (rootNodeId == null && NodeType.START.getValue().equals(data.get("type"))) {
                rootNodeId = String.valueOf(node.get("id"));
            }
        }
        // A root passed in explicitly must also appear in nodes, otherwise building the graph
        // fails.
        if (!allNodes.containsKey(rootNodeId)) {
            throw new FlowEngineException("root node " + (rootNodeId == null ? "of type start" : rootNodeId) + " not found");
        }
        Map<String, List<GraphEdge>> allEdges = new HashMap<>();
        for (Map<String, Object> edge : (List<Map<String, Object>>) graphConfig.getOrDefault("edges", Collections.emptyList())) {
            String handle = (String) edge.get("sourceHandle");
            RunCondition runCondition = null;
            // An explicit run_condition overrides the source handle, e.g. an edge with handle
            // "true" and a run_condition uses only the run_condition.
            if (edge.get("run_condition") != null) {
                runCondition = BaseNodeData.fromData((Map<String, Object>) edge.get("run_condition"), RunCondition.class);
            } else if (handle != null && !"source".equals(handle)) {
                runCondition = new RunCondition();
                runCondition.setType("branch_identify");
                runCondition.setBranchIdentify(handle);
            }
            String source = String.valueOf(edge.get("source"));
            // Edges are grouped by source in config order, which is the order GraphEngine checks
            // them in.
            allEdges.computeIfAbsent(source, k -> new ArrayList<>())
                    .add(new GraphEdge(source, String.valueOf(edge.get("target")), runCondition));
        }

        List<String> nodeIds = new ArrayList<>();
        Map<String, Map<String, Object>> nodeIdConfigMapping = new LinkedHashMap<>();
        Map<String, List<GraphEdge>> edgeMapping = new HashMap<>();
        Map<String, List<GraphEdge>> reverseEdgeMapping = new HashMap<>();
        Deque<String> queue = new ArrayDeque<>(Collections.singletonList(rootNodeId));
        while (!queue.isEmpty()) {
            String nodeId = queue.poll();
            // A node already recorded is skipped, so cycles and diamonds are visited once and each
            // node's edges are added only on its first visit.
            if (nodeIdConfigMapping.containsKey(nodeId)) {
                continue;
            }
            nodeIds.add(nodeId);
            nodeIdConfigMapping.put(nodeId, allNodes.get(nodeId));
            for (GraphEdge edge : allEdges.getOrDefault(nodeId, Collections.emptyList())) {
                // Edges pointing at ids absent from nodes are dropped, so a dangling edge neither
                // enqueues a node nor shows up in getEdges.
                if (allNodes.containsKey(edge.getTargetNodeId())) {
                    edgeMapping.computeIfAbsent(nodeId, k -> new ArrayList<>()).add(edge);
                    reverseEdgeMapping.computeIfAbsent(edge.getTargetNodeId(), k -> new ArrayList<>()).add(edge);
                    queue.add(edge.getTargetNodeId());
                }
            }
        }
        return new Graph(rootNodeId, nodeIds, nodeIdConfigMapping, edgeMapping, reverseEdgeMapping);
    }

    public String getRootNodeId() {
        return rootNodeId;
    }

    public List<String> getNodeIds() {
        return nodeIds;
    }

    public Map<String, Object> getNodeConfig(String nodeId) {
        return nodeIdConfigMapping.get(nodeId);
    }

    /**
     * The edges leaving the node, empty for none.
     */
    public List<GraphEdge> getEdges(String sourceNodeId) {
        return edgeMapping.getOrDefault(sourceNodeId, Collections.emptyList());
    }

    public LLMAnswerGenerateRouteHelp getLlmAnswerGenerateRouteHelp() {
        return llmAnswerGenerateRouteHelp;
    }
}
