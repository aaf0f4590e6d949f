/*
 * Picks one branch by testing cases in order through ConditionProcessor against the variable pool;
 * the outputs record whether any case matched and which one, and the chosen id becomes the edge
 * source handle that edges are matched on.
 */
package kd.ai.chatbi.flowengine.nodes.ifelse;

import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.flowengine.condition.ConditionProcessor;
import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;

/**
 * If-Else Node: the first case whose conditions hold gives the edge source handle, its case_id;
 * when none holds the handle is "false".
 */
public class IfElseNode extends BaseNode<IfElseNodeData> {
    public IfElseNode(String id,
                      Map<String, Object> config,
                      GraphInitParams graphInitParams,
                      Graph graph,
                      GraphRuntimeState graphRuntimeState,
                      String previousNodeId,
                      String threadPoolId) {
        super(NodeType.IF_ELSE, IfElseNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        ConditionProcessor conditionProcessor = new ConditionProcessor();
        Map<String, Object> outputs = new HashMap<>();
        // Preset for the no-match case; selected_case_id is added only when a case matches.
        outputs.put("result", false);
        String selectedCaseId = "false";
        // Cases are tried in list order and the first match ends the loop: with c1 false and c2
        // true the handle is "c2" and c3 is never evaluated.
        for (IfElseNodeData.Case ifCase : nodeData.getCases()) {
            // A case with no conditions always matches under "and", since all of nothing holds,
            // and never under "or".
            if (conditionProcessor.processConditions(graphRuntimeState.getVariablePool(), ifCase.getConditions(),
                    ifCase.getLogicalOperator()).isFinalResult()) {
                selectedCaseId = ifCase.getCaseId();
                outputs.put("result", true);
                outputs.put("selected_case_id", selectedCaseId);
                break;
            }
        }
        NodeRunResult result = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
        // Set even when no case matched, so an edge keyed on "false" acts as the else branch.
        result.setEdgeSourceHandle(selectedCaseId);
        return result;
    }
}
