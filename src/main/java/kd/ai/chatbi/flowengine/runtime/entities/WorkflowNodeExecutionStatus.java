/*
 * Lists the statuses a node execution can report, each tied to a lowercase string for lookup and
 * printing.
 */
package kd.ai.chatbi.flowengine.runtime.entities;

import java.util.HashMap;
import java.util.Map;

public enum WorkflowNodeExecutionStatus {
    RUNNING("running"),
    SUCCEEDED("succeeded"),
    FAILED("failed"),
    EXCEPTION("exception"),
    RETRY("retry");

    private final String value;

    WorkflowNodeExecutionStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    private static final Map<String, WorkflowNodeExecutionStatus> lookup = new HashMap<>();

    static {
        for (WorkflowNodeExecutionStatus status : WorkflowNodeExecutionStatus.values()) {
            lookup.put(status.getValue(), status);
        }
    }

    /**
     * Returns null for any string that matches no value.
     */
    public static WorkflowNodeExecutionStatus fromValue(String value) {
        return lookup.get(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
