/*
 * Marks the start of a node run by passing every identifying field through to NodeEvent unchanged
 * and fixing the end time at -1, since the node has not yet finished.
 */
package kd.ai.chatbi.flowengine.event;

/**
 * 节点开始事件
 */
public class NodeStartEvent extends NodeEvent {
    public NodeStartEvent(String conversationId, String flowType, String flowId, String flowInstanceId, String parentFlowInstanceId, String nodeInstanceId, String nodeDefineId, String previousNodeInstanceId, String previousNodeDefineId, String parentNodeInstanceId, String parentNodeDefineId, long startTime) {
        super(conversationId, flowType, flowId, flowInstanceId, parentFlowInstanceId, nodeInstanceId, nodeDefineId, previousNodeInstanceId, previousNodeDefineId, parentNodeInstanceId, parentNodeDefineId, startTime, -1);
    }
}
