/*
 * Event raised when a parallel branch finishes without error. It carries the same identifier set
 * as the started event, assigned straight into inherited fields. Unlike the failed event, it
 * carries no extra payload.
 */
package kd.ai.chatbi.flowengine.runtime.event;

/**
 * @description 并行分支运行成功事件
 */
public class ParallelBranchRunSucceededEvent extends BaseParallelBranchEvent {
    public ParallelBranchRunSucceededEvent(String parallelId, String parallelStartNodeId,
                                           String parentParallelId, String parentParallelStartNodeId,
                                           String inIterationId, String inLoopId) {
        this.parallelId = parallelId;
        this.parallelStartNodeId = parallelStartNodeId;
        this.parentParallelId = parentParallelId;
        this.parentParallelStartNodeId = parentParallelStartNodeId;
        this.inIterationId = inIterationId;
        this.inLoopId = inLoopId;
    }
}
