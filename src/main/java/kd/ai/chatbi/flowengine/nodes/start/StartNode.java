/*
 * Entry node: it reads the user inputs the variable pool was built with and returns that map as
 * both its inputs and its outputs, so each user input is published under this node's id. It reads
 * nothing else and has no failure path.
 */
package kd.ai.chatbi.flowengine.nodes.start;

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
 * Start Node: outputs the pool's user inputs, so that later nodes read them as [startNodeId, name].
 */
public class StartNode extends BaseNode<StartNodeData> {
    public StartNode(String id,
                     Map<String, Object> config,
                     GraphInitParams graphInitParams,
                     Graph graph,
                     GraphRuntimeState graphRuntimeState,
                     String previousNodeId,
                     String threadPoolId) {
        super(NodeType.START, StartNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        Map<String, Object> userInputs = graphRuntimeState.getVariablePool().getUserInputs();
        // The same map object is passed twice; no copy is made here, so its entries are the pool's
        // own user inputs.
        return NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.SUCCEEDED, userInputs, userInputs);
    }
}
