/*
 * Event raised when one parallel branch fails to run. It carries the same parallel,
 * parent-parallel, iteration and loop identifiers as the started and succeeded events, plus an
 * error text. The constructor writes those identifiers straight into fields inherited from
 * BaseParallelBranchEvent.
 */
package kd.ai.chatbi.flowengine.runtime.event;

/**
 * @description 并行分支运行失败事件，表示并行分支运行失败。
 */
public class ParallelBranchRunFailedEvent extends BaseParallelBranchEvent {
    /**
     * Error text exactly as given to the constructor; nothing here checks it or fills in a
     * default, so it may be null.
     */
    private String error;

    public ParallelBranchRunFailedEvent(String parallelId, String parallelStartNodeId,
                                        String parentParallelId, String parentParallelStartNodeId,
                                        String inIterationId, String inLoopId,
                                        String error) {
        this.parallelId = parallelId;
        this.parallelStartNodeId = parallelStartNodeId;
        this.parentParallelId = parentParallelId;
        this.parentParallelStartNodeId = parentParallelStartNodeId;
        this.inIterationId = inIterationId;
        this.inLoopId = inLoopId;
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
