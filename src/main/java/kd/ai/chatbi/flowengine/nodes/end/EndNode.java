/*
 * Final node of a flow: it reads each configured selector from the variable pool and returns the
 * resulting map as its outputs. It records no inputs and reads nothing else from the run.
 */
package kd.ai.chatbi.flowengine.nodes.end;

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
 * End Node: collects each output variable's value from the pool, null when absent. The engine
 * makes these the flow's outputs.
 */
public class EndNode extends BaseNode<EndNodeData> {
    public EndNode(String id,
                   Map<String, Object> config,
                   GraphInitParams graphInitParams,
                   Graph graph,
                   GraphRuntimeState graphRuntimeState,
                   String previousNodeId,
                   String threadPoolId) {
        super(NodeType.END, EndNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        // There is no failure path: a variable the pool lacks becomes a null entry rather than an
        // error, so the result is always SUCCEEDED.
        return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED,
                graphRuntimeState.getVariablePool().getValues(nodeData.getOutputs()));
    }
}
