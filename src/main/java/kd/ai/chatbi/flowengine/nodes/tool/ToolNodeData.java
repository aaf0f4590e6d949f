/*
 * Holds a tool node's configuration as Jackson reads it: the snake_case keys provider_id,
 * tool_name and tool_parameters fill these fields, and ToolNode reads them to find and call the
 * tool.
 */
package kd.ai.chatbi.flowengine.nodes.tool;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;

/**
 * Tool Node Data: the tool and its parameters by name.
 */
public class ToolNodeData extends BaseNodeData {
    @JsonProperty("provider_id")
    private String providerId;
    @JsonProperty("tool_name")
    private String toolName;
    /**
     * Starts as an empty ordered map, so a node config without tool_parameters still iterates an
     * empty map and calls its tool with no parameters.
     */
    @JsonProperty("tool_parameters")
    private Map<String, ToolInput> toolParameters = new LinkedHashMap<>();

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public Map<String, ToolInput> getToolParameters() {
        return toolParameters;
    }

    public void setToolParameters(Map<String, ToolInput> toolParameters) {
        this.toolParameters = toolParameters;
    }

    /**
     * type variable (value is a selector), constant (value as it is) or mixed (value is a template).
     */
    public static class ToolInput {
        private String type;
        /**
         * Object, because a variable input holds a selector list while a constant may be any JSON
         * value.
         */
        private Object value;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
