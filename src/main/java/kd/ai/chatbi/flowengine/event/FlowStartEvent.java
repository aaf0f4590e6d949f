/*
 * Reports the start of a flow run with the end time fixed at -1, since the run has not finished;
 * the short constructor leaves all parent fields null.
 */
package kd.ai.chatbi.flowengine.event;

public class FlowStartEvent extends FlowEvent {

    public FlowStartEvent(String conversationId, String flowInstanceId, String parentFlowInstanceId, String parentNodeId, String parentNodeInstanceId, long startTime) {
        super(conversationId, flowInstanceId, parentFlowInstanceId, parentNodeId, parentNodeInstanceId, startTime, -1);
    }

    public FlowStartEvent(String conversationId, String flowInstanceId, long startTime) {
        super(conversationId, flowInstanceId, null, null, null, startTime, -1);
    }

}
