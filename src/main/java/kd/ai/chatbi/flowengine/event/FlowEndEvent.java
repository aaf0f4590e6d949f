/*
 * Reports the end of a flow run, either as a success with its outputs or as a failure with an
 * error message, error count and exception, and adds these to the map built by FlowEvent.
 */
package kd.ai.chatbi.flowengine.event;

import java.util.Map;

public class FlowEndEvent extends FlowEvent {

    private boolean success;

    private String error;

    private int errorCount;

    private Exception exception;

    private Map<String, Object> outputs;

    /**
     * Success constructor: the error fields stay unset and success is true.
     */
    public FlowEndEvent(String conversationId, String flowInstanceId, String parentFlowInstanceId, String parentNodeId, String parentNodeInstanceId,
                        long startTime, long endTime, Map<String, Object> outputs) {
        super(conversationId, flowInstanceId, parentFlowInstanceId, parentNodeId, parentNodeInstanceId, startTime, endTime);
        this.outputs = outputs;
        this.success = true;
    }

    /**
     * Failure constructor: outputs stay null and success is false.
     */
    public FlowEndEvent(String conversationId, String flowInstanceId, String parentFlowInstanceId, String parentNodeId, String parentNodeInstanceId,
                        long startTime, long endTime, String error, int errorCount, Exception exception) {
        super(conversationId, flowInstanceId, parentFlowInstanceId, parentNodeId, parentNodeInstanceId, startTime, endTime);
        this.success = false;
        this.error = error;
        this.errorCount = errorCount;
        this.exception = exception;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public int getErrorCount() {
        return errorCount;
    }

    @Override
    protected Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        map.put("success", success);
        // Error details take priority, so when error is set the outputs are left out. A failure
        // built with a null error writes only success=false, and the exception itself is never
        // written to the map.
        if (error != null) {
            map.put("error", error);
            map.put("errorCount", errorCount);
        } else if (outputs != null) {
            map.put("outputs", outputs);
        }
        return map;
    }

    public Throwable getException() {
        return exception;
    }
}
