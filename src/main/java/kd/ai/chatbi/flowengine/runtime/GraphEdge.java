/*
 * One directed edge that Graph keeps. GraphEngine follows it when its run condition, checked by a
 * handler picked by the condition's type, passes for the source node's result.
 */
package kd.ai.chatbi.flowengine.runtime;

import kd.ai.chatbi.flowengine.condition.RunCondition;

/**
 * An edge of the graph; a null run condition is always taken.
 */
public class GraphEdge {
    private final String sourceNodeId;
    private final String targetNodeId;
    private final RunCondition runCondition;

    public GraphEdge(String sourceNodeId, String targetNodeId, RunCondition runCondition) {
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.runCondition = runCondition;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public RunCondition getRunCondition() {
        return runCondition;
    }
}
