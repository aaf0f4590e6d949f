/*
 * Base for flow-level events: it holds the conversation id, the flow instance and parent node
 * identifiers, and the start and end times. It builds these into a map that subclasses extend by
 * calling super.toMap(), then serializes that map to JSON with Jackson.
 */
package kd.ai.chatbi.flowengine.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 工作流执行事件基类
 */
public abstract class FlowEvent implements Event {

    /**
     * Only the conversation id is fixed at construction; the other fields can be changed later
     * through setters.
     */
    private final String conversationId;

    protected String flowInstanceId;

    protected String parentFlowInstanceId;

    protected String parentNodeId;

    protected String parentNodeInstanceId;

    protected long startTime;

    /**
     * Subclasses pass -1 here while the flow has not yet ended, as FlowStartEvent does.
     */
    protected long endTime;

    protected FlowEvent(String conversationId, String flowInstanceId, String parentFlowInstanceId, String parentNodeId, String parentNodeInstanceId, long startTime, long endTime) {
        this.conversationId = conversationId;
        this.flowInstanceId = flowInstanceId;
        this.parentFlowInstanceId = parentFlowInstanceId;
        this.parentNodeId = parentNodeId;
        this.parentNodeInstanceId = parentNodeInstanceId;
        this.startTime = startTime;
        this.endTime = endTime;
    }


    @Override
    public String getConversationId() {
        return conversationId;
    }

    public String getFlowInstanceId() {
        return flowInstanceId;
    }

    public void setFlowInstanceId(String flowInstanceId) {
        this.flowInstanceId = flowInstanceId;
    }

    public String getParentFlowInstanceId() {
        return parentFlowInstanceId;
    }

    public void setParentFlowInstanceId(String parentFlowInstanceId) {
        this.parentFlowInstanceId = parentFlowInstanceId;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public String getParentNodeInstanceId() {
        return parentNodeInstanceId;
    }

    public void setParentNodeInstanceId(String parentNodeInstanceId) {
        this.parentNodeInstanceId = parentNodeInstanceId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }


    protected Map<String, Object> toMap() {
        // A fresh HashMap is built on each call, so key order in the JSON is not fixed, and null
        // fields are still written as keys with JSON null values.
        Map<String, Object> map = new HashMap<>();
        // eventType comes from Event's default, the runtime class's simple name, so a FlowEndEvent
        // reports "FlowEndEvent".
        map.put("eventType", getEventType());
        map.put("conversationId", conversationId);
        map.put("flowInstanceId", flowInstanceId);
        map.put("parentFlowInstanceId", parentFlowInstanceId);
        map.put("parentNodeId", parentNodeId);
        map.put("parentNodeInstanceId", parentNodeInstanceId);
        map.put("startTime", startTime);
        map.put("endTime", endTime);
        return map;
    }

    @Override
    public String toJsonString() {
        // A new ObjectMapper is built on every call, and a serialization failure is rethrown as an
        // unchecked RuntimeException that wraps the Jackson error.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(this.toMap());
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
