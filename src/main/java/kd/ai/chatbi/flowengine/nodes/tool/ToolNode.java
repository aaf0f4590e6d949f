/*
 * Bridges the flow engine and caller-supplied Tool implementations. The node data's
 * tool_parameters are resolved one by one against the run's variable pool, according to each
 * input's type. The tool is then found in ToolFactory's shared map and its return value becomes
 * outputs, which the engine stores under this node's id. The resolved parameter map also serves as
 * the node's recorded inputs, whether the run succeeds or fails.
 */
package kd.ai.chatbi.flowengine.nodes.tool;

import java.util.HashMap;
import java.util.LinkedHashMap;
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
import kd.ai.chatbi.flowengine.variable.VariablePool;
import kd.ai.chatbi.flowengine.variable.segment.Segment;

/**
 * Tool Node: resolves the parameters, calls the tool registered in ToolFactory and outputs text
 * (a map or list as JSON) and, for a map, json. An unknown tool or one that throws fails the node.
 */
public class ToolNode extends BaseNode<ToolNodeData> {
    public ToolNode(String id,
                    Map<String, Object> config,
                    GraphInitParams graphInitParams,
                    Graph graph,
                    GraphRuntimeState graphRuntimeState,
                    String previousNodeId,
                    String threadPoolId) {
        super(NodeType.TOOL, ToolNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        VariablePool variablePool = graphRuntimeState.getVariablePool();
        // LinkedHashMap keeps the configured parameter order, so the tool and the recorded inputs
        // see the parameters in the order tool_parameters lists them.
        Map<String, Object> parameters = new LinkedHashMap<>();
        for (Map.Entry<String, ToolNodeData.ToolInput> parameter : nodeData.getToolParameters().entrySet()) {
            ToolNodeData.ToolInput input = parameter.getValue();
            Object value = input.getValue();
            if ("variable".equals(input.getType())) {
                // For a variable input the value is a selector list such as ["node1", "text"]; a
                // null segment gives a null parameter instead of failing the node.
                Segment segment = variablePool.get((List<String>) value);
                value = segment == null ? null : segment.getValue();
            } else if ("mixed".equals(input.getType())) {
                // A mixed input is a template rendered against the pool; any other type, such as
                // constant, passes its value through unchanged.
                value = variablePool.convertTemplate(String.valueOf(value)).getText();
            }
            parameters.put(parameter.getKey(), value);
        }
        // toolId only builds the failure messages; the lookup joins the same two parts inside
        // ToolFactory.
        String toolId = nodeData.getProviderId() + "/" + nodeData.getToolName();
        Tool tool = ToolFactory.getTool(nodeData.getProviderId(), nodeData.getToolName());
        if (tool == null) {
            return failed(parameters, "Tool " + toolId + " is not registered");
        }
        Object result;
        try {
            result = tool.invoke(parameters);
        } catch (Exception e) {
            return failed(parameters, "Tool " + toolId + " failed: " + e.getMessage());
        }
        Map<String, Object> outputs = new HashMap<>();
        // Segment renders a map or list as JSON and any other value through String.valueOf.
        outputs.put("text", new Segment<>(null, result).getText());
        if (result instanceof Map) {
            outputs.put("json", result);
        }
        return NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.SUCCEEDED, parameters, outputs);
    }
}
