/*
 * Names each workflow node kind and ties it to the lowercase string used for it in graph
 * configuration, so a config value such as "if-else" can become a constant and back again. A
 * static lookup table, built once from all constants, serves the reverse direction. Two fixed
 * lists mark the kinds eligible for the continue-on-error and retry handling that BaseNode checks.
 */
package kd.ai.chatbi.flowengine.nodes;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum NodeType {
    START("start"),
    END("end"),
    ANSWER("answer"),
    LLM("llm"),
    KNOWLEDGE_RETRIEVAL("knowledge-retrieval"),
    IF_ELSE("if-else"),
    CODE("code"),
    TEMPLATE_TRANSFORM("template-transform"),
    QUESTION_CLASSIFIER("question-classifier"),
    HTTP_REQUEST("http-request"),
    TOOL("tool"),
    VARIABLE_AGGREGATOR("variable-aggregator"),
    LEGACY_VARIABLE_AGGREGATOR("variable-assigner"),
    LOOP("loop"),
    LOOP_START("loop-start"),
    LOOP_END("loop-end"),
    ITERATION("iteration"),
    ITERATION_START("iteration-start"),
    PARAMETER_EXTRACTOR("parameter-extractor"),
    VARIABLE_ASSIGNER("assigner"),
    DOCUMENT_EXTRACTOR("document-extractor"),
    LIST_OPERATOR("list-operator"),
    AGENT("agent");

    /**
     * Filled in the static block below from each constant's value; all the strings differ, so each
     * key maps to exactly one constant.
     */
    private static Map<String, NodeType> valueMap = new HashMap<>();

    static {
        for (NodeType nodeType : NodeType.values()) {
            valueMap.put(nodeType.value, nodeType);
        }
    }

    private final String value;

    NodeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Returns null for any string no constant uses, including null; for example "loop" gives LOOP,
     * but "Loop" gives null.
     */
    public static NodeType fromValue(String value) {
        return valueMap.get(value);
    }

    public static final List<NodeType> CONTINUE_ON_ERROR_NODE_TYPES = Collections.unmodifiableList(
            Arrays.asList(
                    LLM,
                    CODE,
                    TOOL,
                    HTTP_REQUEST
            )
    );

    public static final List<NodeType> RETRY_ON_ERROR_NODE_TYPES = Collections.unmodifiableList(
            Arrays.asList(
                    LLM,
                    CODE,
                    TOOL,
                    HTTP_REQUEST
            )
    );
}
