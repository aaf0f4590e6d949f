/*
 * Mutable holder for one iteration step: the owning iteration node id, the step index, its inputs
 * and a metadata object. Fields stay null, or 0 for the index, until a setter is called.
 */
package kd.ai.chatbi.flowengine.nodes.base;

import java.util.Map;

public class BaseIterationState {

    /**
     * Declares no fields, so an instance carries no data.
     */
    public static class MetaData {
    }

    private String iterationNodeId;
    private int index;
    private Map<String, Object> inputs;
    private MetaData metadata;

    // Getters
    public String getIterationNodeId() {
        return iterationNodeId;
    }

    public int getIndex() {
        return index;
    }

    public Map<String, Object> getInputs() {
        return inputs;
    }

    public MetaData getMetadata() {
        return metadata;
    }

    // Setters
    public void setIterationNodeId(String iterationNodeId) {
        this.iterationNodeId = iterationNodeId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setInputs(Map<String, Object> inputs) {
        this.inputs = inputs;
    }

    public void setMetadata(MetaData metadata) {
        this.metadata = metadata;
    }
}
