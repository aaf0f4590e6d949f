/*
 * A node of type ITERATION_START that holds no settings of its own and whose run does no work
 * beyond reporting success.
 */
package kd.ai.chatbi.flowengine.nodes.iterator;

import java.util.Map;

import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;

/**
 * Iteration Start Node
 */
public class IterationStartNode extends BaseNode<IterationStartNodeData> {
    public IterationStartNode(String id,
                              Map<String, Object> config,
                              GraphInitParams graphInitParams,
                              Graph graph,
                              GraphRuntimeState graphRuntimeState,
                              String previousNodeId,
                              String threadPoolId) {
        // Fixes the node type to ITERATION_START and the data class to IterationStartNodeData, and
        // forwards the rest to BaseNode.
        super(NodeType.ITERATION_START, IterationStartNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        // Ignores the context and always returns a simple SUCCEEDED result.
        return NodeRunResult.ofSimple(WorkflowNodeExecutionStatus.SUCCEEDED);
    }
}
