/*
 * Produces an answer node's text. It renders the node's configured answer routes into a full
 * string, stores that as the "answer" output, and pushes a message to the run's stream and
 * listeners. Rendering and emitting come from BaseNode, and route chunks come either from the node
 * data or from the graph's precomputed split routes for this node id. The static mapping method
 * reports which pool variables the answer template refers to.
 */
package kd.ai.chatbi.flowengine.nodes.answer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.LLMAnswerGenerateRouteHelp;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.chatbi.flowengine.variable.VariableSelector;
import kd.ai.chatbi.flowengine.variable.VariableTemplateParser;

public class AnswerNode extends BaseNode<AnswerNodeData> {

    private static final NodeType NODE_TYPE = NodeType.ANSWER;

    public AnswerNode(String id,
                      Map<String, Object> config,
                      GraphInitParams graphInitParams,
                      Graph graph,
                      GraphRuntimeState graphRuntimeState,
                      String previousNodeId,
                      String threadPoolId) {
        super(NodeType.ANSWER,
                AnswerNodeData.class,
                id,
                config,
                graphInitParams,
                graph,
                graphRuntimeState,
                previousNodeId,
                threadPoolId
        );
    }

    @Override
    public NodeRunResult _run(GraphRunContext graphRunContext) {
        // Non-null only when the graph helper holds split routes under this node's id.
        List<GenerateRouteChunk> splitGenerateRoutes = graph.getLlmAnswerGenerateRouteHelp().
                getAnswerGenerateRouteMap().get(nodeId);

        List<GenerateRouteChunk> generateRoutes = LLMAnswerGenerateRouteHelp.extractGenerateRouteFromNodeData(getNodeData());
        String fullAnswer = generateAnswer(generateRoutes);
        Map<String, Object> outputs = new HashMap<>();
        outputs.put("answer", fullAnswer);

        // The output always carries the full answer, but when split routes exist the emitted
        // message is rendered from them instead, so the stored and streamed texts can differ.
        if (splitGenerateRoutes == null) {
            emitMessage(graphRunContext, fullAnswer);
        } else {
            String splitAnswer = generateAnswer(splitGenerateRoutes);
            emitMessage(graphRunContext, splitAnswer);
        }
        return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
    }

    /**
     * Static so it can run without a node instance; the override below delegates here. Each
     * template variable becomes a key made of the node id, a dot and the variable name, mapped to
     * its value selector. For example, node "n1" with variable "v" gives "n1.v". If the parser
     * returns the same variable twice, the later selector wins.
     */
    public static Map<String, List<String>> extractVariableSelectorToVariableMapping(Map<String, Object> graphConfig,
                                                                                    String nodeId,
                                                                                    AnswerNodeData nodeData) {
        VariableTemplateParser parser = new VariableTemplateParser(nodeData.getAnswer());
        List<VariableSelector> variableSelectors = parser.extractVariableSelectors();
        Map<String, List<String>> variableMapping = new HashMap<>(8);
        for (VariableSelector selector : variableSelectors) {
            String fullVariableName = nodeId + "." + selector.getVariable();
            variableMapping.put(fullVariableName, selector.getValueSelector());
        }

        return variableMapping;
    }

    @Override
    protected Map<String, List<String>> _extractVariableSelectorToVariableMapping(Map<String, Object> graphConfig,
                                                                                 String nodeId,
                                                                                 AnswerNodeData nodeData) {
        return extractVariableSelectorToVariableMapping(graphConfig, nodeId, nodeData);
    }

    @Override
    public NodeType getNodeType() {
        return NODE_TYPE;
    }
}
