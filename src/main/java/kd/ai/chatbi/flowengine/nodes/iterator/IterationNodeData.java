package kd.ai.chatbi.flowengine.nodes.iterator;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

import kd.ai.chatbi.flowengine.nodes.base.BaseIterationNodeData;

/**
 * Iteration Node Data
 */
public class IterationNodeData extends BaseIterationNodeData {
    @JsonProperty("parent_loop_id")
    private String parentLoopId;
    /**
     * iterator_selector
     */
    @JsonProperty("iterator_selector")
    private List<String> iteratorSelector;
    /**
     * output_selector
     */
    @JsonProperty("output_selector")
    private List<String> outputSelector;

    /**
     * Is parallel mode enabled
     */
    @JsonProperty("is_parallel")
    private boolean isParallel = false;
    /**
     * The maximum number of concurrent iterations
     */
    @JsonProperty("parallel_nums")
    private int parallelNums = 10;
    /**
     * Error handle mode
     */
    @JsonProperty("error_handle_mode")
    private String errorHandleMode = ErrorHandleMode.TERMINATED.getValue();

    /**
     * Empty when parent_loop_id was not set.
     */
    public Optional<String> getParentLoopId() {
        return Optional.ofNullable(parentLoopId);
    }

    public void setParentLoopId(String parentLoopId) {
        this.parentLoopId = parentLoopId;
    }

    /**
     * Pool path of the array to iterate. A segment that is neither array nor none makes the node
     * report EXCEPTION.
     */
    public List<String> getIteratorSelector() {
        return iteratorSelector;
    }

    public void setIteratorSelector(List<String> iteratorSelector) {
        this.iteratorSelector = iteratorSelector;
    }

    /**
     * Pool path read after each run; its value becomes that element's output. If nothing is found
     * there, that run fails.
     */
    public List<String> getOutputSelector() {
        return outputSelector;
    }

    public void setOutputSelector(List<String> outputSelector) {
        this.outputSelector = outputSelector;
    }

    public boolean isParallel() {
        return isParallel;
    }

    public void setParallel(boolean parallel) {
        isParallel = parallel;
    }

    /**
     * Thread pool size, used only when isParallel is true. It must be positive.
     */
    public int getParallelNums() {
        return parallelNums;
    }

    public void setParallelNums(int parallelNums) {
        this.parallelNums = parallelNums;
    }

    /**
     * Compared as a string with ErrorHandleMode values. terminated makes a failed element end the
     * node EXCEPTION; continue-on-error keeps a null output for it; remove-abnormal-output drops
     * null outputs.
     */
    public String getErrorHandleMode() {
        return errorHandleMode;
    }

    public void setErrorHandleMode(String errorHandleMode) {
        this.errorHandleMode = errorHandleMode;
    }
}
