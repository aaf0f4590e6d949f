/*
 * Carries message content produced by a node, tagged with its conversation, flow instance, node
 * type, node ids and an optional parallel run id. It serializes these to JSON together with a
 * timestamp, building its own map rather than extending FlowEvent.
 */
package kd.ai.chatbi.flowengine.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息事件
 */
public class MessageEvent implements Event {

    /**
     * None of the fields has a setter, so the event does not change after construction.
     */
    private final String conversationId;

    /**
     * 流程实例ID
     */
    private String flowInstanceId;

    private final String nodeType;

    /**
     * 节点实例ID
     */
    private String nodeInstanceId;

    /**
     * 节点定义ID
     */
    private String nodeDefineId;

    /**
     * 消息内容
     */
    private String content;

    /**
     * 并行执行ID
     */
    private String parallelRunId;

    /**
     * Milliseconds since the epoch, taken from the system clock when the event is constructed
     * rather than passed in.
     */
    private long time;


    /**
     * This constructor leaves parallelRunId null, which still appears in the JSON as a null value.
     */
    public MessageEvent(String conversationId, String flowInstanceId, String nodeType, String nodeInstanceId, String nodeDefineId, String content) {
        this.conversationId = conversationId;
        this.flowInstanceId = flowInstanceId;
        this.nodeType = nodeType;
        this.nodeInstanceId = nodeInstanceId;
        this.nodeDefineId = nodeDefineId;
        this.content = content;
        this.time = System.currentTimeMillis();
    }

    public MessageEvent(String conversationId, String flowInstanceId, String nodeType, String nodeInstanceId, String nodeDefineId, String content, String parallelRunId) {
        this.conversationId = conversationId;
        this.flowInstanceId = flowInstanceId;
        this.nodeType = nodeType;
        this.nodeInstanceId = nodeInstanceId;
        this.nodeDefineId = nodeDefineId;
        this.content = content;
        this.parallelRunId = parallelRunId;
        this.time = System.currentTimeMillis();
    }

    public String getParallelRunId() {
        return parallelRunId;
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    public String getFlowInstanceId() {
        return flowInstanceId;
    }

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public String getNodeDefineId() {
        return nodeDefineId;
    }

    public String getContent() {
        return content;
    }

    public String getNodeType() {
        return nodeType;
    }

    /**
     * Every field is always written, including nulls, so consumers see a fixed set of keys;
     * eventType is the runtime class's simple name.
     */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("eventType", getEventType());
        map.put("conversationId", getConversationId());
        map.put("flowInstanceId", flowInstanceId);
        map.put("nodeType", nodeType);
        map.put("nodeInstanceId", nodeInstanceId);
        map.put("nodeDefineId", nodeDefineId);
        map.put("content", content);
        map.put("parallelRunId", parallelRunId);
        map.put("time", time);
        return map;
    }

    @Override
    public String toJsonString() {
        // A new ObjectMapper is built on each call, and a JsonProcessingException is rethrown as a
        // RuntimeException.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(this.toMap());
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
