/*
 * Iteration node data that adds the start node id, read from the "start_node_id" configuration
 * key.
 */
package kd.ai.chatbi.flowengine.nodes.base;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BaseIterationNodeData extends BaseNodeData {
    @JsonProperty("start_node_id")
    private String startNodeId;

    public String getStartNodeId() {
        return startNodeId;
    }

    public void setStartNodeId(String startNodeId) {
        this.startNodeId = startNodeId;
    }
}
