/*
 * Picks one value out of several candidate variables. It checks the configured selectors in order
 * against the shared pool and emits the first one present as the single output "output". The node
 * never fails: when there are no selectors or none is present, the output key is still there with
 * a null value.
 */
package kd.ai.chatbi.flowengine.nodes.variable_aggregator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.chatbi.flowengine.variable.segment.Segment;

/**
 * Variable Aggregator Node: output "output" is the value of the first selector the pool holds,
 * as where branches meet again and only one of them ran; null when it holds none.
 */
public class VariableAggregatorNode extends BaseNode<VariableAggregatorNodeData> {
    public VariableAggregatorNode(String id,
                                  Map<String, Object> config,
                                  GraphInitParams graphInitParams,
                                  Graph graph,
                                  GraphRuntimeState graphRuntimeState,
                                  String previousNodeId,
                                  String threadPoolId) {
        super(NodeType.VARIABLE_AGGREGATOR, VariableAggregatorNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        Map<String, Object> outputs = new HashMap<>();
        // Put up front, so the outputs map always carries the key even when nothing matched.
        outputs.put("output", null);
        for (List<String> selector : nodeData.getVariables()) {
            Segment segment = graphRuntimeState.getVariablePool().get(selector);
            if (segment != null) {
                outputs.put("output", segment.getValue());
                // Order decides priority: with selectors [["a", "x"], ["b", "y"]] and both
                // present, the value of a.x wins.
                break;
            }
        }
        return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
    }
}
