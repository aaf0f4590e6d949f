/*
 * Holds the mutable state of one workflow run: the variable pool, start time, token total,
 * collected outputs, step count and the route state that records node executions. Every getter
 * returns the field itself, so callers share and mutate the same outputs map and route state
 * objects.
 */
package kd.ai.chatbi.flowengine.runtime.entities;

import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.flowengine.variable.VariablePool;

/**
 * 应用工作流执行状态
 */
public class GraphRuntimeState {
    /**
     * 变量池
     */
    private VariablePool variablePool;
    /**
     * 开始执行的时间
     */
    private long startAt;
    /**
     * token总消耗
     */
    private int totalTokens = 0;
    /**
     * 输出
     */
    private Map<String, Object> outputs = new HashMap<>();
    /**
     * 工作流执行步骤
     */
    private int nodeRunSteps = 0;
    /**
     * 节点执行后路由状态
     */
    private RuntimeRouteState nodeRunState = new RuntimeRouteState();

    /**
     * Only the pool and start time are supplied. Tokens and steps start at zero, and outputs and
     * route state start empty, so a new instance describes a run with no node executed yet.
     */
    public GraphRuntimeState(VariablePool variablePool, long startAt) {
        this.variablePool = variablePool;
        this.startAt = startAt;
    }

    public VariablePool getVariablePool() {
        return variablePool;
    }

    public void setVariablePool(VariablePool variablePool) {
        this.variablePool = variablePool;
    }

    public long getStartAt() {
        return startAt;
    }

    public void setStartAt(long startAt) {
        this.startAt = startAt;
    }

    public int getTotalTokens() {
        return totalTokens;
    }

    public void setTotalTokens(int totalTokens) {
        this.totalTokens = totalTokens;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    /**
     * Replaces the map object, so references taken earlier from getOutputs keep pointing at the
     * old map.
     */
    public void setOutputs(Map<String, Object> outputs) {
        this.outputs = outputs;
    }

    public int getNodeRunSteps() {
        return nodeRunSteps;
    }

    public void setNodeRunSteps(int nodeRunSteps) {
        this.nodeRunSteps = nodeRunSteps;
    }

    public RuntimeRouteState getNodeRunState() {
        return nodeRunState;
    }

    public void setNodeRunState(RuntimeRouteState nodeRunState) {
        this.nodeRunState = nodeRunState;
    }
}
