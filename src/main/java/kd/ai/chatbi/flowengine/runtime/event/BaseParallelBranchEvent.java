/*
 * Read-only ids that place a parallel branch event, exposed through getters only; with no setters,
 * subclasses must assign the protected fields. When start forks to a and b, both branches report
 * one parallel id and each its own start node.
 */
package kd.ai.chatbi.flowengine.runtime.event;

/**
 * @description 并行分支事件基类
 */
public abstract class BaseParallelBranchEvent extends GraphEngineEvent {
    protected String parallelId;
    protected String parallelStartNodeId;
    protected String parentParallelId;
    protected String parentParallelStartNodeId;
    protected String inIterationId;
    protected String inLoopId;

    public String getParallelId() {
        return parallelId;
    }

    public String getParallelStartNodeId() {
        return parallelStartNodeId;
    }

    public String getParentParallelId() {
        return parentParallelId;
    }

    public String getParentParallelStartNodeId() {
        return parentParallelStartNodeId;
    }

    public String getInIterationId() {
        return inIterationId;
    }

    public String getInLoopId() {
        return inLoopId;
    }
}
