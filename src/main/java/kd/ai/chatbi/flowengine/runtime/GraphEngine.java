/*
 * Runs a workflow graph to its end on the caller's thread, using short-lived thread pools for
 * parallel branches. State the branches share lives in GraphRuntimeState (run steps, token totals,
 * route states, flow outputs), which is changed under its monitor, and in the first-error fields
 * that fail guards. error is never reset, so each engine runs once; createCopy makes a fresh
 * engine, with its own flow instance id and a copied pool, for another run.
 */
package kd.ai.chatbi.flowengine.runtime;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.ai.chatbi.flowengine.api.RequestContext;
import kd.ai.chatbi.flowengine.condition.RunCondition;
import kd.ai.chatbi.flowengine.condition.handler.BranchIdentifyRunConditionHandler;
import kd.ai.chatbi.flowengine.condition.handler.ConditionRunConditionHandler;
import kd.ai.chatbi.flowengine.condition.handler.RunConditionHandler;
import kd.ai.chatbi.flowengine.event.FlowEndEvent;
import kd.ai.chatbi.flowengine.event.FlowStartEvent;
import kd.ai.chatbi.flowengine.event.NodeStartEvent;
import kd.ai.chatbi.flowengine.exception.FlowEngineException;
import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.NodeTypeClassesMapping;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunMetadataKey;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.RouteNodeState;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.chatbi.flowengine.runtime.event.ParallelBranchRunFailedEvent;
import kd.ai.chatbi.flowengine.runtime.event.ParallelBranchRunStartedEvent;
import kd.ai.chatbi.flowengine.runtime.event.ParallelBranchRunSucceededEvent;
import kd.ai.chatbi.flowengine.variable.ConversationVariableHelper;
import kd.ai.chatbi.flowengine.variable.Variable;
import kd.ai.chatbi.flowengine.variable.VariableFactory;
import kd.ai.chatbi.flowengine.variable.VariablePool;

/**
 * 工作流图执行引擎
 * Walks the graph from its root over one variable pool: each node is made through
 * NodeTypeClassesMapping, run, and its outputs stored under [nodeId, key]; the next nodes are the
 * targets of the edges whose run condition passes. Two or more of them run as parallel branches
 * until the first node they all reach, which then runs once. Every event goes to the request's
 * listeners.
 */
public class GraphEngine {
    /**
     * Error strategy values read from the node data; with any other strategy a failure ends the
     * run.
     */
    private static final String DEFAULT_VALUE_STRATEGY = "default-value";
    private static final String FAIL_BRANCH_STRATEGY = "fail-branch";

    private final String workflowType;
    private final Graph graph;
    private final Map<String, Object> graphConfig;
    private final String workflowId;
    private final int callDepth;
    private final String threadPoolId;
    private final GraphRuntimeState graphRuntimeState;
    /**
     * Fixed per engine, so every event of one run carries the same flow instance id, and derived
     * runs name it as their parent.
     */
    private final String flowInstanceId = UUID.randomUUID().toString();
    /**
     * Counts every failed node result, including those an error strategy carried on, and is sent
     * with a failed FlowEndEvent.
     */
    private final AtomicInteger errorCount = new AtomicInteger();
    /**
     * First failure message and exception; set only once, through fail, so when parallel branches
     * fail together the first one recorded wins.
     */
    private String error;
    private Exception exception;

    public GraphEngine(String workflowType, Graph graph, Map<String, Object> graphConfig, String workflowId, int callDepth,
                       VariablePool variablePool, String threadPoolId) {
        this.workflowType = workflowType;
        this.graph = graph;
        this.graphConfig = graphConfig;
        this.workflowId = workflowId;
        this.callDepth = callDepth;
        this.threadPoolId = threadPoolId;
        // The pool passed in is the run's only pool; nodes read and write it through
        // graphRuntimeState.
        this.graphRuntimeState = new GraphRuntimeState(variablePool, System.currentTimeMillis());
    }

    /**
     * A new engine of the same graph over a copy of the variable pool, with its own flow instance id.
     */
    public GraphEngine createCopy() {
        // The copy shares the graph and config but gets new runtime state, so its node states,
        // outputs and error fields start empty.
        return new GraphEngine(workflowType, graph, graphConfig, workflowId, callDepth,
                graphRuntimeState.getVariablePool().copy(), threadPoolId);
    }

    /**
     * Runs the graph once and returns when it has ended. Fires FlowStartEvent, NodeStartEvents and
     * FlowEndEvent: success with GraphRuntimeState's outputs, or failure when a node failed and its
     * error strategy did not carry the run on, or the run threw, and in a derived run that error is
     * added to ctx.getIterationErrors(). A root run first loads the graph's environment and
     * conversation variables into the pool.
     */
    public void run(GraphRunContext ctx) {
        RequestContext request = ctx.getRunContext();
        long startAt = System.currentTimeMillis();
        // The start time is reset here rather than taken from construction, so a copied engine
        // measures from its own run.
        graphRuntimeState.setStartAt(startAt);
        request.fireEvent(new FlowStartEvent(request.getConversationId(), flowInstanceId, parentFlowInstanceId(ctx),
                parentNodeId(ctx), parentNodeInstanceId(ctx), startAt));
        GraphInitParams params = new GraphInitParams(workflowType, workflowId, graphConfig, request.getUserId(), callDepth);
        try {
            // Only the root run loads variables; a derived run has a parent context and works on
            // the pool it was given.
            if (ctx.getParent() == null) {
                loadVariables(request);
            }
            // walk throws FlowEngineException on a failure no strategy carried on. runNode has
            // already recorded that failure, so fail here keeps the first message.
            walk(ctx, params, graph.getRootNodeId(), null, null, null, null);
        } catch (RuntimeException e) {
            fail(messageOf(e), e);
        }
        FlowEndEvent endEvent;
        if (error == null) {
            endEvent = new FlowEndEvent(request.getConversationId(), flowInstanceId, parentFlowInstanceId(ctx), parentNodeId(ctx),
                    parentNodeInstanceId(ctx), startAt, System.currentTimeMillis(), graphRuntimeState.getOutputs());
        } else {
            endEvent = new FlowEndEvent(request.getConversationId(), flowInstanceId, parentFlowInstanceId(ctx), parentNodeId(ctx),
                    parentNodeInstanceId(ctx), startAt, System.currentTimeMillis(), error, errorCount.get(), exception);
            // A failed derived run does not throw; its message only goes into
            // ctx.getIterationErrors and the end event.
            if (ctx.getParent() != null) {
                ctx.getIterationErrors().add(error);
            }
        }
        request.fireEvent(endEvent);
    }

    /**
     * Environment variables, then the graph's conversation variables, replaced by those stored for
     * the conversation.
     */
    private void loadVariables(RequestContext request) {
        VariablePool variablePool = graphRuntimeState.getVariablePool();
        List<Variable> variables = new ArrayList<>();
        for (Map<String, Object> mapping : (List<Map<String, Object>>) graphConfig.getOrDefault("environment_variables", Collections.emptyList())) {
            variables.add(VariableFactory.buildEnvironmentVariableFromMapping(mapping));
        }
        for (Map<String, Object> mapping : (List<Map<String, Object>>) graphConfig.getOrDefault("conversation_variables", Collections.emptyList())) {
            variables.add(VariableFactory.buildConversationVariableFromMapping(mapping));
        }
        // Stored conversation variables are added after the graph's defaults, so for the same
        // selector the stored one is added last, e.g. a saved count of 5 replaces the config's 0.
        variables.addAll(ConversationVariableHelper.query(request.getConversationId(), request));
        for (Variable variable : variables) {
            variablePool.add(variable.getSelector(), variable);
        }
    }

    /**
     * Runs nodes from nodeId until stopNodeId, which it leaves to the caller, or until no edge
     * passes; returns whether it stopped at stopNodeId. A failure the node does not continue on
     * ends the walk with a FlowEngineException.
     */
    private boolean walk(GraphRunContext ctx, GraphInitParams params, String nodeId, RouteNodeState previous,
                         String stopNodeId, String parallelId, String parallelStartNodeId) {
        // A null stopNodeId never equals nodeId, so the root walk runs until no edge passes.
        while (!nodeId.equals(stopNodeId)) {
            RouteNodeState state = runNode(ctx, params, nodeId, previous);
            List<String> nextNodeIds = new ArrayList<>();
            for (GraphEdge edge : graph.getEdges(nodeId)) {
                // Duplicate targets are merged, so two passing edges into the same node give one
                // next node, not a parallel split.
                if (!nextNodeIds.contains(edge.getTargetNodeId()) && passes(edge, params, state)) {
                    nextNodeIds.add(edge.getTargetNodeId());
                }
            }
            // With no passing edge this path has ended; the walk returns false even inside a
            // branch, so that branch does not count as reaching stopNodeId.
            if (nextNodeIds.isEmpty()) {
                return false;
            }
            if (nextNodeIds.size() > 1) {
                // With a join node, the branches stop just before it and this walk runs it once;
                // without one, each branch runs to stopNodeId or to its own end.
                String joinNodeId = findJoin(nextNodeIds);
                boolean reached = runBranches(ctx, params, nextNodeIds, state, joinNodeId != null ? joinNodeId : stopNodeId,
                        parallelId, parallelStartNodeId);
                // With no join, the branches' result becomes this walk's result. A join that no
                // branch reached ends the walk with false. Otherwise the walk goes on at the join
                // node.
                if (joinNodeId == null || !reached) {
                    return joinNodeId == null && reached;
                }
                nextNodeIds = Collections.singletonList(joinNodeId);
            }
            // The current state becomes the previous route for the next node, which links the node
            // states into the route graph.
            previous = state;
            nodeId = nextNodeIds.get(0);
        }
        return true;
    }

    /**
     * Runs one branch per start node, each on a thread of its own, and returns whether any
     * reached stopNodeId. A failed branch fails the run once all have ended.
     */
    private boolean runBranches(GraphRunContext ctx, GraphInitParams params, List<String> startNodeIds, RouteNodeState previous,
                                String stopNodeId, String parentParallelId, String parentParallelStartNodeId) {
        String parallelId = UUID.randomUUID().toString();
        // A branch inside a derived run tags its events with the parent node id as in-iteration
        // id; in a root run that id is null.
        String inIterationId = parentNodeId(ctx);
        RequestContext request = ctx.getRunContext();
        // One thread per branch and a new pool for each split, shut down in finally; nested splits
        // create their own pools.
        ExecutorService executor = Executors.newFixedThreadPool(startNodeIds.size());
        try {
            List<Future<Boolean>> futures = new ArrayList<>();
            for (String startNodeId : startNodeIds) {
                futures.add(executor.submit(() -> {
                    request.fireEvent(new ParallelBranchRunStartedEvent(parallelId, startNodeId, parentParallelId,
                            parentParallelStartNodeId, inIterationId, null));
                    try {
                        // Each branch passes this split's id and its own start node down, so a
                        // split inside the branch names them as its parent parallel id and start
                        // node.
                        boolean reached = walk(ctx, params, startNodeId, previous, stopNodeId, parallelId, startNodeId);
                        request.fireEvent(new ParallelBranchRunSucceededEvent(parallelId, startNodeId, parentParallelId,
                                parentParallelStartNodeId, inIterationId, null));
                        return reached;
                    } catch (RuntimeException e) {
                        request.fireEvent(new ParallelBranchRunFailedEvent(parallelId, startNodeId, parentParallelId,
                                parentParallelStartNodeId, inIterationId, null, e.getMessage()));
                        throw e;
                    }
                }));
            }
            boolean reached = false;
            Throwable failure = null;
            // Every future is awaited even after a failure, so no branch is left running when the
            // error is raised; the first failure in list order is kept.
            for (Future<Boolean> future : futures) {
                try {
                    reached |= future.get();
                } catch (ExecutionException e) {
                    // getCause unwraps the ExecutionException to the RuntimeException the branch
                    // rethrew.
                    failure = failure != null ? failure : e.getCause();
                } catch (InterruptedException e) {
                    // An interruption of the waiting thread aborts the split; finally still shuts
                    // the pool down, which does not interrupt running branches.
                    throw new FlowEngineException(e);
                }
            }
            if (failure != null) {
                throw new FlowEngineException(messageOf(failure), failure);
            }
            return reached;
        } finally {
            executor.shutdown();
        }
    }

    /**
     * The first node, nearest the first branch, that every branch reaches; null when there is none.
     */
    private String findJoin(List<String> startNodeIds) {
        // The join is searched on the static graph and ignores run conditions. For branches
        // A->C->D and B->D, reachable lists are [A, C, D] and [B, D], so the first common node is
        // D.
        List<List<String>> reachable = startNodeIds.stream().map(this::reachableFrom).collect(Collectors.toList());
        for (String nodeId : reachable.get(0)) {
            if (reachable.stream().allMatch(nodeIds -> nodeIds.contains(nodeId))) {
                return nodeId;
            }
        }
        return null;
    }

    private List<String> reachableFrom(String startNodeId) {
        List<String> nodeIds = new ArrayList<>(Collections.singletonList(startNodeId));
        // Breadth-first, with the list serving as both queue and visited set; list order is
        // distance order, which is why the first common node is the one nearest the first branch.
        for (int i = 0; i < nodeIds.size(); i++) {
            for (GraphEdge edge : graph.getEdges(nodeIds.get(i))) {
                if (!nodeIds.contains(edge.getTargetNodeId())) {
                    nodeIds.add(edge.getTargetNodeId());
                }
            }
        }
        return nodeIds;
    }

    private boolean passes(GraphEdge edge, GraphInitParams params, RouteNodeState state) {
        RunCondition condition = edge.getRunCondition();
        if (condition == null) {
            return true;
        }
        // Any type other than condition, including null, is handled as a branch identify
        // condition.
        RunConditionHandler handler = "condition".equals(condition.getType())
                ? new ConditionRunConditionHandler(params, graph, condition)
                : new BranchIdentifyRunConditionHandler(params, graph, condition);
        return handler.check(graphRuntimeState, state);
    }

    /**
     * Runs one node, again while it fails and its retry config allows, applies its error strategy
     * and records the result. Outputs go into the pool, an end node's also into the flow outputs.
     * A failure that the error strategy carries on stays on the node; any other fails the run.
     */
    private RouteNodeState runNode(GraphRunContext ctx, GraphInitParams params, String nodeId, RouteNodeState previous) {
        RouteNodeState state;
        // Creating the route state, linking it to the previous one and counting the step happen
        // together under the runtime state's lock, since branch threads share it.
        synchronized (graphRuntimeState) {
            state = graphRuntimeState.getNodeRunState().createNodeState(nodeId);
            if (previous != null) {
                graphRuntimeState.getNodeRunState().addRoute(previous.getId(), state.getId());
            }
            graphRuntimeState.setNodeRunSteps(graphRuntimeState.getNodeRunSteps() + 1);
        }
        BaseNode<?> node = null;
        NodeRunResult result = null;
        try {
            // A construction failure becomes a FAILED result with no node, so no retry or error
            // strategy applies and the run fails below.
            node = createNode(params, nodeId, state.getId(), previous);
        } catch (RuntimeException e) {
            result = NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, e, e.getMessage(), "NodeInitError");
        }
        // Each attempt fires its own NodeStartEvent with its retry index; e.g. max retries 2
        // allows attempts 0, 1 and 2, with the retry interval slept between them.
        for (int retryIndex = 0; node != null; retryIndex++) {
            fireNodeStart(ctx, nodeId, state, previous, retryIndex);
            result = node.run(ctx);
            result.setRetryIndex(retryIndex);
            if (result.getStatus() == WorkflowNodeExecutionStatus.SUCCEEDED || !node.shouldRetry()
                    || retryIndex >= node.getNodeData().getRetryConfig().getMaxRetries()) {
                break;
            }
            try {
                // The interval goes straight to Thread.sleep, so it is in milliseconds.
                Thread.sleep(node.getNodeData().getRetryConfig().getRetryInterval());
            } catch (InterruptedException e) {
                throw new FlowEngineException(e);
            }
        }

        boolean failed = result.getStatus() == WorkflowNodeExecutionStatus.FAILED
                || result.getStatus() == WorkflowNodeExecutionStatus.EXCEPTION;
        boolean goOn = !failed;
        if (node != null && node.shouldContinueOnError()) {
            String strategy = node.getNodeData().getErrorStrategy();
            // default-value replaces a failed node's outputs with the configured defaults.
            // fail-branch always sets a source handle, success-source or fail-branch, for the
            // outgoing edges' conditions to check.
            if (failed && DEFAULT_VALUE_STRATEGY.equals(strategy)) {
                result.setOutputs(node.getNodeData().getDefaultValueDict());
                goOn = true;
            } else if (FAIL_BRANCH_STRATEGY.equals(strategy)) {
                result.setEdgeSourceHandle(failed ? FAIL_BRANCH_STRATEGY : "success-source");
                goOn = true;
            }
            // A failure that is carried on becomes EXCEPTION and is tagged with its strategy in
            // the metadata, while still counting in errorCount.
            if (failed && goOn) {
                result.setStatus(WorkflowNodeExecutionStatus.EXCEPTION);
                Map<String, Object> metadata = result.getMetadata() == null ? new HashMap<>() : result.getMetadata();
                metadata.put(NodeRunMetadataKey.ERROR_STRATEGY.getValue(), strategy);
                result.setMetadata(metadata);
            }
        }
        synchronized (graphRuntimeState) {
            state.setFinished(result);
            // Only the final attempt's result counts; a missing or non-numeric token entry is
            // ignored.
            Object tokens = result.getMetadata() == null ? null : result.getMetadata().get(NodeRunMetadataKey.TOTAL_TOKENS.getValue());
            if (tokens instanceof Number) {
                graphRuntimeState.setTotalTokens(graphRuntimeState.getTotalTokens() + ((Number) tokens).intValue());
            }
            // Only end nodes add to the flow outputs; a later end node overwrites the same keys of
            // an earlier one.
            if (goOn && result.getOutputs() != null && node.getNodeType() == NodeType.END) {
                graphRuntimeState.getOutputs().putAll(result.getOutputs());
            }
        }
        if (goOn && result.getOutputs() != null) {
            // Each output is stored under [nodeId, key], e.g. output text of node llm1 at ["llm1",
            // "text"], the selector later nodes read.
            result.getOutputs().forEach((key, value) -> graphRuntimeState.getVariablePool().add(Arrays.asList(nodeId, key), value));
        }
        if (failed) {
            errorCount.incrementAndGet();
        }
        if (!goOn) {
            String errorText = errorText(result);
            // The message names the node and status, e.g. "node n1 FAILED: timeout", and keeps the
            // node's exception as cause.
            String message = "node " + nodeId + " " + result.getStatus() + (errorText == null ? "" : ": " + errorText);
            FlowEngineException failure = new FlowEngineException(message, result.getException());
            // The failure is recorded before it is thrown, so the first failure stays the run's
            // error even after runBranches wraps it again.
            fail(message, failure);
            throw failure;
        }
        return state;
    }

    /**
     * The result's error, else the text BaseNode.run put in outputs.output.error, else null.
     */
    private static String errorText(NodeRunResult result) {
        Object output = result.getOutputs() == null ? null : result.getOutputs().get("output");
        // A non-null error is returned as it is; otherwise the nested output.error text is used,
        // and an output that is not a map gives null.
        if (result.getError() != null || !(output instanceof Map)) {
            return result.getError();
        }
        return (String) ((Map<?, ?>) output).get("error");
    }

    private static String messageOf(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private synchronized void fail(String message, Exception e) {
        if (error == null) {
            error = message;
            exception = e;
        }
    }

    /**
     * The node class is chosen by type and data.version, falling back to the latest version when
     * version is absent; the constructor receives the route state id as the node's id.
     */
    private BaseNode<?> createNode(GraphInitParams params, String nodeId, String nodeInstanceId, RouteNodeState previous) {
        Map<String, Object> config = graph.getNodeConfig(nodeId);
        Map<String, Object> data = (Map<String, Object>) config.getOrDefault("data", Collections.emptyMap());
        Object version = data.get("version");
        Class<? extends BaseNode> nodeClass = NodeTypeClassesMapping.getNodeClass(NodeType.fromValue((String) data.get("type")),
                version == null ? NodeTypeClassesMapping.LATEST_VERSION : version.toString());
        try {
            return nodeClass.getConstructor(String.class, Map.class, GraphInitParams.class, Graph.class, GraphRuntimeState.class,
                            String.class, String.class)
                    .newInstance(nodeInstanceId, config, params, graph, graphRuntimeState,
                            previous == null ? null : previous.getNodeId(), threadPoolId);
        } catch (InvocationTargetException e) {
            // Unwraps the constructor's own exception, so the message names the real cause rather
            // than the reflection wrapper.
            throw new FlowEngineException("Failed to create node " + nodeId + ": " + e.getCause().getMessage(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new FlowEngineException(e);
        }
    }

    private void fireNodeStart(GraphRunContext ctx, String nodeId, RouteNodeState state, RouteNodeState previous, int retryIndex) {
        NodeStartEvent event = new NodeStartEvent(ctx.getRunContext().getConversationId(), workflowType, workflowId, flowInstanceId,
                parentFlowInstanceId(ctx), state.getId(), nodeId, previous == null ? null : previous.getId(),
                previous == null ? null : previous.getNodeId(), parentNodeInstanceId(ctx), parentNodeId(ctx), System.currentTimeMillis());
        event.setIterationRunId(ctx.getIterationRunId());
        event.setIterationIndex(ctx.getIterationIndex());
        event.setRetryIndex(retryIndex);
        ctx.getRunContext().fireEvent(event);
    }

    private static String parentFlowInstanceId(GraphRunContext ctx) {
        // Parent ids come from the run context; all three are null in a root run.
        return ctx.getParent() == null ? null : ctx.getParent().getGraphEngine().getFlowInstanceId();
    }

    private static String parentNodeId(GraphRunContext ctx) {
        return ctx.getParentNode() == null ? null : ctx.getParentNode().getNodeId();
    }

    private static String parentNodeInstanceId(GraphRunContext ctx) {
        return ctx.getParentNode() == null ? null : ctx.getParentNode().getNodeInstanceId();
    }

    public GraphRuntimeState getGraphRuntimeState() {
        return graphRuntimeState;
    }

    public String getFlowInstanceId() {
        return flowInstanceId;
    }
}
