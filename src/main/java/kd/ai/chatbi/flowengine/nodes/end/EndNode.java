package kd.ai.chatbi.flowengine.nodes.end;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.chatbi.flowengine.variable.VariableSelector;
import kd.ai.chatbi.flowengine.variable.segment.Segment;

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
        Map<String, Object> outputs = new LinkedHashMap<>();
        for (VariableSelector output : nodeData.getOutputs()) {
            Segment segment = graphRuntimeState.getVariablePool().get(output.getValueSelector());
            outputs.put(output.getVariable(), segment == null ? null : segment.getValue());
        }
        return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
    }
}
