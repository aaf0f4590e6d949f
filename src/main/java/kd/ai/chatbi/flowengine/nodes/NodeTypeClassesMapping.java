/*
 * Resolves a node kind plus a version string to the BaseNode subclass that implements it. A static
 * map, filled once at class load, holds one small version map per registered kind, with the class
 * stored under "latest" and under one concrete version. Callers read it through getNodeClass or
 * getMapping, and updateVersionMap can replace a kind's whole entry at runtime.
 */
package kd.ai.chatbi.flowengine.nodes;

import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.flowengine.exception.FlowEngineException;
import kd.ai.chatbi.flowengine.nodes.answer.AnswerNode;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.nodes.code.CodeNode;
import kd.ai.chatbi.flowengine.nodes.end.EndNode;
import kd.ai.chatbi.flowengine.nodes.httprequest.HttpRequestNode;
import kd.ai.chatbi.flowengine.nodes.ifelse.IfElseNode;
import kd.ai.chatbi.flowengine.nodes.iterator.IterationNode;
import kd.ai.chatbi.flowengine.nodes.iterator.IterationStartNode;
import kd.ai.chatbi.flowengine.nodes.start.StartNode;
import kd.ai.chatbi.flowengine.nodes.tool.ToolNode;
import kd.ai.chatbi.flowengine.nodes.variable_aggregator.VariableAggregatorNode;
import kd.ai.chatbi.flowengine.nodes.variable_assignment.VariableAssignerNode;

public class NodeTypeClassesMapping {
    public static final String LATEST_VERSION = "latest";

    /**
     * Kinds that are not put in below, such as LLM or LOOP, have no implementation here, so
     * getNodeClass throws for them.
     */
    private static final Map<NodeType, Map<String, Class<? extends BaseNode>>> NODE_TYPE_CLASSES_MAPPING;

    static {
        Map<NodeType, Map<String, Class<? extends BaseNode>>> mapping = new HashMap<>();

        // START
        mapping.put(NodeType.START, createVersionMap(StartNode.class));
        // END
        mapping.put(NodeType.END, createVersionMap(EndNode.class));
        // ANSWER
        mapping.put(NodeType.ANSWER, createVersionMap(AnswerNode.class));

        // IF-ELSE
        mapping.put(NodeType.IF_ELSE, createVersionMap(IfElseNode.class));

        // CODE
        mapping.put(NodeType.CODE, createVersionMap(CodeNode.class));

        // HTTP_REQUEST
        mapping.put(NodeType.HTTP_REQUEST, createVersionMap(HttpRequestNode.class));

        // TOOL
        mapping.put(NodeType.TOOL, createVersionMap(ToolNode.class));

        // VARIABLE_AGGREGATOR
        mapping.put(NodeType.VARIABLE_AGGREGATOR, createVersionMap(VariableAggregatorNode.class));

        // ITERATION
        mapping.put(NodeType.ITERATION, createVersionMap(IterationNode.class));

        // ITERATION_START
        mapping.put(NodeType.ITERATION_START, createVersionMap(IterationStartNode.class));

        // VARIABLE_ASSIGNER
        mapping.put(NodeType.VARIABLE_ASSIGNER, createVersionMap(VariableAssignerNode.class, "2"));

        NODE_TYPE_CLASSES_MAPPING = mapping;
    }

    private static Map<String, Class<? extends BaseNode>> createVersionMap(Class<? extends BaseNode> nodeClass) {
        return createVersionMap(nodeClass, "1");
    }

    /**
     * Both keys point at the same class; for example (CodeNode.class, "1") yields {"latest":
     * CodeNode, "1": CodeNode}.
     */
    private static Map<String, Class<? extends BaseNode>> createVersionMap(Class<? extends BaseNode> nodeClass, String version) {
        Map<String, Class<? extends BaseNode>> map = new HashMap<>();
        map.put(LATEST_VERSION, nodeClass);
        map.put(version, nodeClass);
        return map;
    }

    /**
     * Replaces the kind's entry rather than merging into it, so versions registered earlier are
     * dropped, and a null or empty version is stored as "1". The returned map is the one now held
     * in the shared table.
     */
    public static Map<String, Class<? extends BaseNode>> updateVersionMap(NodeType nodeType, Class<? extends BaseNode> nodeClass, String version) {
        if (version == null || version.isEmpty()) {
            version = "1";
        }
        Map<String, Class<? extends BaseNode>> newVersionMap = createVersionMap(nodeClass, version);
        NODE_TYPE_CLASSES_MAPPING.put(nodeType, newVersionMap);
        return newVersionMap;
    }

    /**
     * Returns the live table itself, so holders of this reference see changes made later through
     * updateVersionMap.
     */
    public static Map<NodeType, Map<String, Class<? extends BaseNode>>> getMapping() {
        return NODE_TYPE_CLASSES_MAPPING;
    }

    /**
     * Every failure ends as an "Unsupported node type" exception. For an unregistered kind, the
     * first get returns null and the chained get throws. For a missing version, the "not found"
     * exception raised inside the try is caught and becomes the cause.
     */
    public static Class<? extends BaseNode> getNodeClass(NodeType nodeType, String version) {
        try {
            Class clazz = NODE_TYPE_CLASSES_MAPPING.get(nodeType).get(version);
            if (clazz == null) {
                throw new FlowEngineException("Node type " + nodeType + " not found");
            }
            return clazz;
        } catch (Exception e) {
            throw new FlowEngineException("Unsupported node type " + nodeType, e);
        }
    }
}
