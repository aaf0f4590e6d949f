/*
 * Base for node-level run events: it fixes the conversation, flow, node, previous-node and
 * parent-node identifiers and the start and end times at construction, and lets iteration and
 * retry details be set afterwards. All of these are turned into a map and serialized to JSON with
 * Jackson. Subclasses such as NodeStartEvent supply the specific times, and the event type in the
 * output is the concrete class's simple name.
 */
package kd.ai.chatbi.flowengine.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public abstract class NodeEvent implements Event {

    protected final String conversationId;

    /**
     * 工作流类型
     */
    protected final String flowType;

    /**
     * 工作流ID
     */
    protected final String flowId;

    /**
     * 工作流执行记录ID
     */
    protected final String flowInstanceId;

    /**
     * 父级工作流执行记录ID
     */
    protected final String parentFlowInstanceId;

    /**
     * 节点执行记录ID
     */
    protected final String nodeInstanceId;
    /**
     * 节点定义ID
     */
    protected final String nodeDefineId;

    /**
     * 上一节点执行记录ID
     */
    protected final String previousNodeInstanceId;

    /**
     * 上一节点定义ID
     */
    protected final String previousNodeDefineId;

    /**
     * 父级节点执行记录ID
     */
    protected final String parentNodeInstanceId;

    /**
     * 父级节点定义ID
     */
    protected final String parentNodeDefineId;


    /**
     * 节点执行的开始时间
     */
    protected final long startTime;

    /**
     * 节点执行的结束时间
     */
    protected final long endTime;

    /**
     * Unlike the identifiers above, the iteration and retry fields are mutable and set after
     * construction; iterationRunId stays null until set.
     */
    protected String iterationRunId;

    /**
     * An unset index serializes as 0, the same as an explicit index of 0.
     */
    protected int iterationIndex;

    /**
     * Starts at 0 and is written to the map even when it is never set.
     */
    protected int retryIndex = 0;


    /**
     * All identity fields are final and taken as given; nulls are allowed and serialize as JSON
     * nulls.
     */
    protected NodeEvent(String conversationId, String flowType, String flowId, String flowInstanceId, String parentFlowInstanceId, String nodeInstanceId, String nodeDefineId, String previousNodeInstanceId, String previousNodeDefineId, String parentNodeInstanceId, String parentNodeDefineId, long startTime, long endTime) {
        this.conversationId = conversationId;
        this.flowType = flowType;
        this.flowId = flowId;
        this.flowInstanceId = flowInstanceId;
        this.parentFlowInstanceId = parentFlowInstanceId;
        this.nodeInstanceId = nodeInstanceId;
        this.nodeDefineId = nodeDefineId;
        this.previousNodeInstanceId = previousNodeInstanceId;
        this.previousNodeDefineId = previousNodeDefineId;
        this.parentNodeInstanceId = parentNodeInstanceId;
        this.parentNodeDefineId = parentNodeDefineId;
        this.startTime = startTime;
        // NodeStartEvent passes -1 as endTime, since the node has not finished.
        this.endTime = endTime;
    }


    @Override
    public String getConversationId() {
        return conversationId;
    }

    public String getFlowInstanceId() {
        return flowInstanceId;
    }

    public String getFlowType() {
        return flowType;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getParentFlowInstanceId() {
        return parentFlowInstanceId;
    }

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public String getNodeDefineId() {
        return nodeDefineId;
    }

    public String getPreviousNodeInstanceId() {
        return previousNodeInstanceId;
    }

    public String getPreviousNodeDefineId() {
        return previousNodeDefineId;
    }

    public String getParentNodeInstanceId() {
        return parentNodeInstanceId;
    }

    public String getParentNodeDefineId() {
        return parentNodeDefineId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getIterationRunId() {
        return iterationRunId;
    }

    public void setIterationRunId(String iterationRunId) {
        this.iterationRunId = iterationRunId;
    }

    public int getIterationIndex() {
        return iterationIndex;
    }

    public void setIterationIndex(int iterationIndex) {
        this.iterationIndex = iterationIndex;
    }

    public int getRetryIndex() {
        return retryIndex;
    }

    public void setRetryIndex(int retryIndex) {
        this.retryIndex = retryIndex;
    }

    /**
     * flowType is held and exposed by its getter but is not among the keys written here. Every
     * other field is always written, including nulls, into a new HashMap whose JSON key order is
     * not fixed.
     */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("eventType", getEventType());
        map.put("conversationId", conversationId);
        map.put("flowInstanceId", flowInstanceId);
        map.put("parentFlowInstanceId", parentFlowInstanceId);
        map.put("nodeInstanceId", nodeInstanceId);
        map.put("nodeDefineId", nodeDefineId);
        map.put("previousNodeInstanceId", previousNodeInstanceId);
        map.put("previousNodeDefineId", previousNodeDefineId);
        map.put("parentNodeInstanceId", parentNodeInstanceId);
        map.put("parentNodeDefineId", parentNodeDefineId);
        map.put("startTime", startTime);
        map.put("endTime", endTime);
        map.put("retryIndex", retryIndex);
        map.put("iterationRunId", iterationRunId);
        map.put("iterationIndex", iterationIndex);
        map.put("flowId", flowId);
        return map;
    }

    @Override
    public String toJsonString() {
        // A new ObjectMapper is built per call, and a JsonProcessingException is rethrown wrapped
        // in a RuntimeException.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(this.toMap());
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // Because toString delegates to JSON serialization, logging this event can throw that same
        // RuntimeException.
        return this.toJsonString();
    }
}
