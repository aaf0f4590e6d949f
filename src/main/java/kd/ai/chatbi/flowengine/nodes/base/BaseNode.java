/*
 * Common base for workflow nodes. The constructor copies run-wide settings from the graph init
 * parameters and converts the node's "data" config into the typed data class. run wraps _run so
 * that a thrown exception becomes an EXCEPTION result instead of escaping. Subclasses use
 * generateAnswer to render text and emitMessage to push it to the stream queue and listeners. The
 * variable-mapping and default-config hooks return empty maps unless a node provides its own.
 */
package kd.ai.chatbi.flowengine.nodes.base;

import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.chatbi.flowengine.event.MessageEvent;
import kd.ai.chatbi.flowengine.exception.FlowEngineException;
import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.answer.GenerateRouteChunk;
import kd.ai.chatbi.flowengine.nodes.answer.TextGenerateRouteChunk;
import kd.ai.chatbi.flowengine.nodes.answer.VarGenerateRouteChunk;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.chatbi.flowengine.variable.segment.Segment;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.JsonUtil;

public abstract class BaseNode<GenericNodeData extends BaseNodeData> {

    private static final Log logger = LogFactory.getLog(BaseNode.class);

    /**
     * Passed to BaseNodeData.fromData both in the constructor and in
     * extractVariableSelectorToVariableMapping, so it must be a concrete class that Jackson can
     * instantiate.
     */
    protected final Class<GenericNodeData> nodeDataClass;
    protected final NodeType nodeType;
    /**
     * The id given by the caller, kept apart from nodeId, which comes from the config's "id"
     * entry; emitMessage sends both.
     */
    protected final String nodeInstanceId;
    protected final String workflowType;
    protected final String workflowId;
    protected final Map<String, Object> graphConfig;
    protected final String userId;
    protected final int workflowCallDepth;
    protected final Graph graph;
    protected final GraphRuntimeState graphRuntimeState;
    protected final String previousNodeId;
    protected final String threadPoolId;

    protected final String nodeId;
    protected final GenericNodeData nodeData;

    public BaseNode(NodeType nodeType,
                    Class nodeDataClass,
                    String id,
                    Map<String, Object> config,
                    GraphInitParams graphInitParams,
                    Graph graph,
                    GraphRuntimeState graphRuntimeState,
                    String previousNodeId,
                    String threadPoolId) {
        this.nodeDataClass = nodeDataClass;
        this.nodeType = nodeType;
        this.nodeInstanceId = id;
        this.workflowType = graphInitParams.getWorkflowType();
        this.workflowId = graphInitParams.getWorkflowId();
        this.graphConfig = graphInitParams.getGraphConfig();
        this.userId = graphInitParams.getUserId();
        this.workflowCallDepth = graphInitParams.getCallDepth();
        this.graph = graph;
        this.graphRuntimeState = graphRuntimeState;
        this.previousNodeId = previousNodeId;
        this.threadPoolId = threadPoolId;

        // Any non-null "id" value is accepted through toString, so a numeric id 7 becomes "7". A
        // missing or null id throws before the data is parsed.
        this.nodeId = Optional.ofNullable(config.get("id")).map(Object::toString)
                .orElseThrow(() -> new IllegalArgumentException("Node ID is required."));
        try {
            // A missing "data" key passes null to the converter, which yields a null nodeData. A
            // "data" value that is not a map fails the cast and is wrapped like any other
            // conversion error.
            this.nodeData = (GenericNodeData) BaseNodeData.fromData((Map<String, Object>) config.get("data"), nodeDataClass);
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize node data", e);
        }
    }

    protected abstract NodeRunResult _run(GraphRunContext graphRunContext);

    /**
     * Only Exception subclasses are caught, so an Error still propagates. The failure output nests
     * as {"output": {"error": text}}, where the text is the stack trace serialized to JSON
     * followed directly by the exception message.
     */
    public NodeRunResult run(GraphRunContext graphRunContext) {
        try {
            return _run(graphRunContext);
        } catch (Exception e) {
            logger.error("Node run failed", e);
            return NodeRunResult.ofOutput(
                    WorkflowNodeExecutionStatus.EXCEPTION,
                    Collections.singletonMap("output", Collections.singletonMap("error",
                            JsonUtil.toJsonString(e.getStackTrace(), SerializerFeature.EMPTY) +
                                    e.getLocalizedMessage())
                    ));
        }
    }

    /**
     * A FAILED result with the node's inputs and the error text, for a failure _run reports
     * rather than throws.
     */
    protected static NodeRunResult failed(Map<String, Object> inputs, String error) {
        // The status is FAILED, not the EXCEPTION that run produces for thrown errors, so the two
        // failure paths can be told apart.
        NodeRunResult result = NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.FAILED, inputs, null);
        result.setError(error);
        return result;
    }

    protected void emitMessage(GraphRunContext graphRunContext, String content) {
        MessageEvent event = new MessageEvent(
                graphRunContext.getRunContext().getConversationId(),
                graphRunContext.getRootGraphEngine().getFlowInstanceId(),
                nodeType.getValue(),
                nodeInstanceId,
                nodeId,
                content,
                graphRunContext.getIterationRunId()
        );
        // The event goes on the stream queue first and only then to fireEvent. If put is
        // interrupted, a FlowEngineException is thrown and listeners never receive the event.
        try {
            graphRunContext.getRunContext().getStreamMessageQueue().put(event);
        } catch (InterruptedException e) {
            throw new FlowEngineException(e);
        }
        graphRunContext.getRunContext().fireEvent(event);
    }

    /**
     * Concatenates chunks in order. Text chunks are appended as they are. Variable chunks are
     * looked up in the runtime variable pool and appended as markdown, and a selector with no
     * variable adds nothing. For example, text "Total: " followed by a variable whose markdown is
     * "42" gives "Total: 42".
     */
    protected String generateAnswer(List<GenerateRouteChunk> generateRoutes) {
        StringBuilder answerBuilder = new StringBuilder();
        for (GenerateRouteChunk part : generateRoutes) {
            if (part.getType() == GenerateRouteChunk.ChunkType.VAR) {
                VarGenerateRouteChunk varPart = (VarGenerateRouteChunk) part;
                List<String> valueSelector = varPart.getValueSelector();
                Segment variable = getGraphRuntimeState().getVariablePool().get(valueSelector);
                if (variable != null) {
                    answerBuilder.append(variable.getMarkdown());
                }
            } else {
                TextGenerateRouteChunk textPart = (TextGenerateRouteChunk) part;
                answerBuilder.append(textPart.getText());
            }
        }
        return answerBuilder.toString();
    }

    /**
     * 提取 VariableSelector 到 VariableMapping。
     *
     * @param graphConfig 图配置。
     * @param config      节点配置（必须包含 'id'，可包含 'data'）。
     * @return 节点需要的 VariableMapping。
     */
    public Map<String, List<String>> extractVariableSelectorToVariableMapping(
            Map<String, Object> graphConfig,
            Map<String, Object> config) {
        // Works from the config passed in, not from this instance's own fields, so one node object
        // can report mappings for any config of its data class.
        String nodeId = Optional.ofNullable(config.get("id")).map(Object::toString)
                .orElseThrow(() -> new IllegalArgumentException("Node ID is required."));
        try {
            // Converted with Jackson as in the constructor, but a missing "data" key passes an empty map.
            GenericNodeData nodeData = BaseNodeData.fromData((Map<String, Object>) config.getOrDefault("data", new HashMap<>()), nodeDataClass);
            return _extractVariableSelectorToVariableMapping(graphConfig, nodeId, nodeData);
        } catch (Exception e) {
            throw new RuntimeException("Failed to extract variable mapping", e);
        }
    }

    /**
     * 提取 VariableSelector 到 VariableMapping。
     *
     * @param graphConfig 图配置。
     * @param nodeId      节点 ID。
     * @param nodeData    节点数据。
     * @return 节点需要的 VariableMapping，基类返回空映射。
     */
    protected Map<String, List<String>> _extractVariableSelectorToVariableMapping(
            Map<String, Object> graphConfig,
            String nodeId,
            GenericNodeData nodeData) {
        return new HashMap<>();
    }

    /**
     * 获取节点的默认配置。
     *
     * @param filters 用于过滤默认配置的过滤器。
     * @return 默认配置，基类返回空配置。
     */
    public static Map<String, Object> getDefaultConfig(Map<String, Object> filters) {
        return new HashMap<>();
    }

    // Getter methods
    public NodeType getNodeType() {
        return nodeType;
    }

    public GenericNodeData getNodeData() {
        return nodeData;
    }

    public Graph getGraph() {
        return graph;
    }

    /**
     * True only when some error strategy string is set, whatever its value, and the kind is in
     * NodeType's continue-on-error list.
     */
    public boolean shouldContinueOnError() {
        return nodeData.getErrorStrategy() != null &&
                NodeType.CONTINUE_ON_ERROR_NODE_TYPES.contains(this.nodeType);
    }

    /**
     * BaseNodeData starts retryConfig as a new RetryConfig, so it is non-null here unless
     * something set it to null.
     */
    public boolean shouldRetry() {
        return nodeData.getRetryConfig().isRetryEnabled() &&
                NodeType.RETRY_ON_ERROR_NODE_TYPES.contains(this.nodeType);
    }

    public Class<GenericNodeData> getNodeDataClass() {
        return nodeDataClass;
    }

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public Map<String, Object> getGraphConfig() {
        return graphConfig;
    }

    public String getUserId() {
        return userId;
    }

    public int getWorkflowCallDepth() {
        return workflowCallDepth;
    }

    public GraphRuntimeState getGraphRuntimeState() {
        return graphRuntimeState;
    }

    public String getPreviousNodeId() {
        return previousNodeId;
    }

    public String getThreadPoolId() {
        return threadPoolId;
    }

    public String getNodeId() {
        return nodeId;
    }
}
