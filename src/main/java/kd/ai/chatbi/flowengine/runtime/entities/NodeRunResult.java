/*
 * Carries the outcome of one node execution: status, inputs, process data, outputs, metadata, an
 * edge source handle, error text and type, retry index and an optional exception. Each static
 * factory sets only the fields for its case and leaves the rest null, or zero for the retry index.
 * The setters then let the executor fill in the remaining fields.
 */
package kd.ai.chatbi.flowengine.runtime.entities;

import java.util.Map;

public class NodeRunResult {
    /**
     * Defaults to RUNNING, so a result that never gets a status reads as still running, and
     * RouteNodeState.setFinished rejects it.
     */
    private WorkflowNodeExecutionStatus status = WorkflowNodeExecutionStatus.RUNNING;

    private Map<String, Object> inputs;

    private Map<String, Object> processData;

    private Map<String, Object> outputs;
    /**
     * 键见 NodeRunMetadataKey
     */
    private Map<String, Object> metadata;

    private String edgeSourceHandle;

    private String error;

    private String errorType;

    /**
     * Starts at zero and changes only through setRetryIndex.
     */
    private int retryIndex = 0;

    /**
     * Set only by the Throwable error factory and has no setter, so results from any other factory
     * return null here.
     */
    private Throwable exception;

    /**
     * Error result that keeps partial outputs and process data; inputs, metadata and exception
     * stay null.
     */
    public static NodeRunResult error(WorkflowNodeExecutionStatus status, Map<String, Object> outputs, Map<String, Object> processData, String error, String errorType) {
        NodeRunResult result = new NodeRunResult();
        result.status = status;
        result.error = error;
        result.errorType = errorType;
        result.outputs = outputs;
        result.processData = processData;
        return result;
    }

    /**
     * Error result that stores the caught Throwable instead of outputs; inputs, outputs and
     * process data stay null.
     */
    public static NodeRunResult error(WorkflowNodeExecutionStatus status, Throwable exception, String error, String errorType) {
        NodeRunResult result = new NodeRunResult();
        result.status = status;
        result.error = error;
        result.errorType = errorType;
        result.exception = exception;
        return result;
    }

    /**
     * Whatever status is passed, error fields stay null, so callers can only tell failure apart by
     * the status.
     */
    public static NodeRunResult ofInputOutput(WorkflowNodeExecutionStatus status, Map<String, Object> inputs, Map<String, Object> outputs) {
        NodeRunResult result = new NodeRunResult();
        result.status = status;
        result.inputs = inputs;
        result.outputs = outputs;
        return result;
    }

    public static NodeRunResult ofOutput(WorkflowNodeExecutionStatus status, Map<String, Object> outputs) {
        NodeRunResult result = new NodeRunResult();
        result.status = status;
        result.outputs = outputs;
        return result;
    }

    /**
     * Only the status is set; every map stays null, so consumers must handle null outputs.
     */
    public static NodeRunResult ofSimple(WorkflowNodeExecutionStatus status) {
        NodeRunResult result = new NodeRunResult();
        result.status = status;
        return result;
    }

    public WorkflowNodeExecutionStatus getStatus() {
        return status;
    }

    public Map<String, Object> getInputs() {
        return inputs;
    }

    public Map<String, Object> getProcessData() {
        return processData;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public String getEdgeSourceHandle() {
        return edgeSourceHandle;
    }

    public String getError() {
        return error;
    }

    public String getErrorType() {
        return errorType;
    }

    public int getRetryIndex() {
        return retryIndex;
    }

    public void setStatus(WorkflowNodeExecutionStatus status) {
        this.status = status;
    }

    public void setInputs(Map<String, Object> inputs) {
        this.inputs = inputs;
    }

    public void setProcessData(Map<String, Object> processData) {
        this.processData = processData;
    }

    public void setOutputs(Map<String, Object> outputs) {
        this.outputs = outputs;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public void setEdgeSourceHandle(String edgeSourceHandle) {
        this.edgeSourceHandle = edgeSourceHandle;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public void setRetryIndex(int retryIndex) {
        this.retryIndex = retryIndex;
    }

    public Throwable getException() {
        return exception;
    }
}
