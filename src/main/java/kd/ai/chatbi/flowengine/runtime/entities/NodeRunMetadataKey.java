/*
 * Enumerates the keys used in node run metadata maps, each bound to a snake_case string, and
 * converts such a string back into its constant.
 */
package kd.ai.chatbi.flowengine.runtime.entities;

import java.util.HashMap;
import java.util.Map;

public enum NodeRunMetadataKey {
    TOTAL_TOKENS("total_tokens"),
    TOTAL_PRICE("total_price"),
    CURRENCY("currency"),
    TOOL_INFO("tool_info"),
    AGENT_LOG("agent_log"),
    ITERATION_ID("iteration_id"),
    ITERATION_INDEX("iteration_index"),
    LOOP_ID("loop_id"),
    LOOP_INDEX("loop_index"),
    PARALLEL_ID("parallel_id"),
    PARALLEL_START_NODE_ID("parallel_start_node_id"),
    PARENT_PARALLEL_ID("parent_parallel_id"),
    PARENT_PARALLEL_START_NODE_ID("parent_parallel_start_node_id"),
    PARALLEL_MODE_RUN_ID("parallel_mode_run_id"),
    ITERATION_DURATION_MAP("iteration_duration_map"),
    LOOP_DURATION_MAP("loop_duration_map"),
    ERROR_STRATEGY("error_strategy"),
    LOOP_VARIABLE_MAP("loop_variable_map");

    private final String value;

    NodeRunMetadataKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Filled once by the static block from each constant's value, so fromValue is a single map
     * lookup that returns null for any unknown string, including null.
     */
    private static final Map<String, NodeRunMetadataKey> lookup = new HashMap<>();

    static {
        for (NodeRunMetadataKey key : NodeRunMetadataKey.values()) {
            lookup.put(key.getValue(), key);
        }
    }

    public static NodeRunMetadataKey fromValue(String value) {
        return lookup.get(value);
    }
}
