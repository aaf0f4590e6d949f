/*
 * Immutable bundle of the run's workflow type and id, graph configuration, user id and call depth,
 * set once in the constructor and read through getters; nothing here checks the values.
 */
package kd.ai.chatbi.flowengine.runtime;

import java.util.Map;

/**
 * What every node of one run is built with.
 */
public class GraphInitParams {
    private final String workflowType;
    private final String workflowId;
    /**
     * Stored and returned as the same map, so a change made through any holder is seen by every
     * node built with these params.
     */
    private final Map<String, Object> graphConfig;
    private final String userId;
    private final int callDepth;

    public GraphInitParams(String workflowType, String workflowId, Map<String, Object> graphConfig, String userId, int callDepth) {
        this.workflowType = workflowType;
        this.workflowId = workflowId;
        this.graphConfig = graphConfig;
        this.userId = userId;
        this.callDepth = callDepth;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public Map<String, Object> getGraphConfig() {
        return graphConfig;
    }

    public String getUserId() {
        return userId;
    }

    public int getCallDepth() {
        return callDepth;
    }
}
