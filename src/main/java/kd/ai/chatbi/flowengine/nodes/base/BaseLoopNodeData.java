/*
 * Adds a loop's start node id, which Jackson binds to the key "startNodeId" because no other name
 * is given.
 */
package kd.ai.chatbi.flowengine.nodes.base;

public class BaseLoopNodeData extends BaseNodeData {

    private String startNodeId;

    public String getStartNodeId() {
        return startNodeId;
    }
    public void setStartNodeId(String startNodeId) {
        this.startNodeId = startNodeId;
    }
}
