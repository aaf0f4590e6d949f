/*
 * Runs a sub-graph once per element of an array variable and collects each run's output in element
 * order. _run reads the array from the node's variable pool and builds the sub-graph from the
 * configured start node and a template engine. It then hands each element to
 * runSingleIterParallel, either on a fixed thread pool or one after another. That method gives the
 * element its own engine copy and child context, then calls runSingleIter, which runs the copy and
 * writes the output selector's value into the element's slot of a shared list. The list then
 * passes through the error handle mode and optional flattening.
 */
package kd.ai.chatbi.flowengine.nodes.iterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.ai.chatbi.flowengine.exception.FlowEngineException;
import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphEngine;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunMetadataKey;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.chatbi.flowengine.variable.ArrayVariable;
import kd.ai.chatbi.flowengine.variable.IntegerVariable;
import kd.ai.chatbi.flowengine.variable.NoneVariable;
import kd.ai.chatbi.flowengine.variable.VariablePool;
import kd.ai.chatbi.flowengine.variable.segment.Segment;
import kd.bos.util.CollectionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterationNode extends BaseNode<IterationNodeData> {
    private static final Logger logger = LoggerFactory.getLogger(IterationNode.class);

    public IterationNode(String id,
                         Map<String, Object> config,
                         GraphInitParams graphInitParams,
                         Graph graph,
                         GraphRuntimeState graphRuntimeState,
                         String previousNodeId,
                         String threadPoolId) {
        // The node type is fixed to ITERATION, and every other argument is forwarded unchanged to
        // BaseNode.
        super(NodeType.ITERATION, IterationNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    public Class<IterationNodeData> getNodeDataClass() {
        return IterationNodeData.class;
    }

    @Override
    public NodeRunResult _run(GraphRunContext graphRunContext) {
        // A missing variable throws before the try block below, so it leaves _run as an exception
        // rather than becoming a FAILED result. The same holds for a missing start node id or a
        // missing sub-graph.
        Segment variable = graphRuntimeState.getVariablePool().get(nodeData.getIteratorSelector());
        if (variable == null) {
            throw new FlowEngineException(String.format("iterator variable %s not found", nodeData.getIteratorSelector()));
        }
        // check variable
        if (!(variable instanceof ArrayVariable) && !(variable instanceof NoneVariable)) {
            // Any segment other than an array or none ends the node as EXCEPTION with an empty
            // output map, and nothing runs.
            return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.EXCEPTION,
                    Collections.singletonMap("output", Collections.emptyMap()));
        }
        // The unchecked cast relies on the segment really being an array, and a NoneVariable is
        // treated like a null list.
        List<Object> iteratorListValue = variable instanceof NoneVariable ? null : ((ArrayVariable<Object>) variable).getValue();
        // A none variable, a null or an empty list succeeds at once with an empty output map, and
        // no sub-graph is built.
        if (iteratorListValue == null || iteratorListValue.size() == 0) {
            return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED,
                    Collections.singletonMap("output", Collections.emptyMap()));
        }
        Map<String, List<Object>> inputs = Collections.singletonMap("iterator_selector", iteratorListValue);
        // Get the iterator initialization node
        if (nodeData.getStartNodeId() == null || nodeData.getStartNodeId().isEmpty()) {
            throw new FlowEngineException(String.format("field start_node_id in iteration %s not found", nodeId));
        }
        // Graph.init builds the sub-graph from the whole graph config, rooted at the configured
        // start node id; a null result means it could not be built.
        Graph iterationGraph = Graph.init(graphConfig, nodeData.getStartNodeId());
        if (iterationGraph == null) {
            throw new FlowEngineException("iteration graph not found");
        }
        VariablePool variablePool = graphRuntimeState.getVariablePool();
        // Init running index
        variablePool.add(Arrays.asList(nodeId, "index"), 0);
        // Index 0 and the first element are placed in the shared pool before the template engine
        // is built on that pool. Each element's run later sets its own index and item in its
        // engine copy's pool instead.
        variablePool.add(Arrays.asList(nodeId, "item"), iteratorListValue.get(0));

        // This is the template engine for the sub-graph. No element runs on it directly; each one
        // runs on a createCopy of it, while its runtime state supplies the token total for the
        // metadata.
        GraphEngine graphEngine = new GraphEngine(this.getWorkflowType(),
                iterationGraph,
                this.graphConfig,
                this.workflowId,
                this.workflowCallDepth,
                variablePool, // use the same variable pool
                this.threadPoolId);

        long startAt = System.currentTimeMillis();
        // Keyed by each element's run id, it holds that run's duration in seconds. It is a
        // concurrent map because worker threads write to it at the same time in parallel mode.
        Map<String, Double> iterRunMap = new ConcurrentHashMap<>();
        // Pre-filled with nulls so each run can set() its own slot whatever order runs finish in.
        // A failed run's slot is null.
        List<Object> outputs = new ArrayList<>(Collections.nCopies(iteratorListValue.size(), null));
        // In parallel mode only the one aborting result, if any, is added here; in sequential mode
        // every element's result is added.
        List<SingleIterationResult> singleIterationResults = new ArrayList<>(iteratorListValue.size());

        try {
            SingleIterationResult errorAndAbortResult = null;
            if (this.nodeData.isParallel()) {
                // A new pool is made for each node run, sized by parallel_nums (default 10). A
                // size of zero or less makes newFixedThreadPool throw IllegalArgumentException,
                // which the FlowEngineException catch below does not handle.
                ExecutorService executor = Executors.newFixedThreadPool(this.nodeData.getParallelNums());
                try {
                    CompletionService<SingleIterationResult> completionService = new ExecutorCompletionService<>(executor);
                    List<Future<SingleIterationResult>> futures = new ArrayList<>(iteratorListValue.size());

                    for (int index = 0; index < iteratorListValue.size(); index++) {
                        // An effectively final copy of the loop index for the lambda; together
                        // with item it fixes which slot the task fills.
                        int idx = index;
                        Object item = iteratorListValue.get(index);
                        futures.add(completionService.submit(() -> this.runSingleIterParallel(
                                graphRunContext,
                                iteratorListValue,
                                inputs,
                                outputs,
                                startAt,
                                graphEngine,
                                iterationGraph,
                                idx,
                                item,
                                iterRunMap)));
                    }
                    // Futures are read in submission order, not completion order. So an aborting
                    // failure at index 5 is seen only after indexes 0 to 4 have finished, even if
                    // it ended first.
                    for (Future<SingleIterationResult> future : futures) {
                        try {
                            // After an abort, the rest are cancelled with cancel(false): queued
                            // tasks never start, but tasks already running are not interrupted.
                            if (errorAndAbortResult != null) {
                                future.cancel(false);
                                continue;
                            }
                            SingleIterationResult result = future.get();
                            // Errors whose mode lets them continue are not recorded here; their
                            // outputs have already been set to null.
                            if (result.error && !result.shouldContinue) {
                                errorAndAbortResult = result;
                                singleIterationResults.add(errorAndAbortResult);
                            }
                        } catch (ExecutionException | InterruptedException e) {
                            // ExecutionException wraps anything a task throws other than a
                            // FlowEngineException it catches itself, such as a ClassCastException.
                            // Rethrowing it as FlowEngineException makes the catch below return
                            // FAILED.
                            logger.warn("Parallel iteration failed: " + e.getMessage(), e);
                            throw new FlowEngineException("Parallel iteration failed: " + e.getMessage());
                        }
                    }
                } finally {
                    // Tasks already running when an abort cancels the rest are waited for, so
                    // none writes outputs or durations after this point.
                    executor.shutdown();
                    // Waits with no practical time limit. An interrupt during the wait ends it and
                    // restores the thread's interrupt flag.
                    try {
                        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            } else {
                for (int i = 0; i < iteratorListValue.size(); i++) {
                    // Sequential mode has no early exit: every element runs even after an aborting
                    // failure, and the first aborting result is picked out after the loop. It
                    // still goes through runSingleIterParallel, so each element gets its own
                    // engine copy and run id.
                    SingleIterationResult singleIterationResult = this.runSingleIterParallel(
                            graphRunContext,
                            iteratorListValue,
                            inputs,
                            outputs,
                            startAt,
                            graphEngine,
                            iterationGraph,
                            i,
                            iteratorListValue.get(i),
                            iterRunMap);
                    singleIterationResults.add(singleIterationResult);
                }
            }
            // Remove all null values  when REMOVE_ABNORMAL_OUTPUT mode is enabled
            if (this.nodeData.getErrorHandleMode().equals(ErrorHandleMode.REMOVE_ABNORMAL_OUTPUT.getValue())) {
                // Remove nulls from outputs (equivalent to filter(lambda x: x is not None))
                outputs.removeIf(Objects::isNull);
            }
            // Flattening happens only if every output is a list. For example, [[1, 2], [3]]
            // becomes [1, 2, 3], while [[1], "a"] or a list holding a null is kept as it is. An
            // empty list passes the check and stays empty.
            List<Object> finalOutputs = outputs;
            // Flatten the list of lists if they are actually lists
            if (outputs.stream().allMatch(o -> o instanceof List)) {
                List<Object> flattened = new ArrayList<>();
                for (Object output : outputs) {
                    flattened.addAll((List<?>) output);
                }
                finalOutputs = flattened;
            }

            Map<String, Object> metadata = new HashMap<>();
            // Each key is a dashless UUID run id, not the element index, because every run passes
            // one.
            metadata.put(NodeRunMetadataKey.ITERATION_DURATION_MAP.getValue(), iterRunMap);
            // Tokens come from the template engine's runtime state, not from the per-element
            // copies.
            metadata.put(NodeRunMetadataKey.TOTAL_TOKENS.getValue(), graphEngine.getGraphRuntimeState().getTotalTokens());

            // The first recorded error that does not continue, in list order, makes the node
            // EXCEPTION. The outputs and metadata are still returned with it.
            SingleIterationResult singleIterationResult = singleIterationResults.stream()
                    .filter(result -> result.isError() && !result.isShouldContinue())
                    .findFirst()
                    .orElse(null);
            if (singleIterationResult != null) {
                // The EXCEPTION result carries the outputs and metadata plus the first aborting
                // message, which names the node and the index.
                return NodeRunResult.error(WorkflowNodeExecutionStatus.EXCEPTION,
                        Collections.singletonMap("output", finalOutputs),
                        metadata,
                        singleIterationResult.getErrorMessage(),
                        "IterationNodeError");
            } else {
                NodeRunResult result = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED,
                        Collections.singletonMap("output", finalOutputs));
                result.setMetadata(metadata);
                return result;
            }
        } catch (FlowEngineException e) {
            // Reached by a FlowEngineException from the parallel loop, including a wrapped task
            // failure, and the node ends FAILED.
            logger.warn("Iteration run failed");
            return NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED,
                    e,
                    e.getMessage(),
                    "IterationNodeError");
        } finally {
            // remove iteration index and item
            variablePool.remove(Arrays.asList(this.nodeId, "index"));
            // Runs on every exit from the try, so the shared pool never keeps this node's index or
            // item after _run, even on failure.
            variablePool.remove(Arrays.asList(this.nodeId, "item"));
        }
    }

    /**
     * Outcome of one element's run. error is true if the run threw a FlowEngineException or left
     * iteration errors on its context; shouldContinue is true for an error unless the error handle
     * mode is terminated.
     */
    static class SingleIterationResult {
        boolean error;
        String errorMessage;
        boolean shouldContinue;

        public boolean isError() {
            return error;
        }

        public void setError(boolean error) {
            this.error = error;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public boolean isShouldContinue() {
            return shouldContinue;
        }

        public void setShouldContinue(boolean shouldContinue) {
            this.shouldContinue = shouldContinue;
        }
    }

    /**
     * Runs one element on the given engine and pool, and records its output and duration. It
     * expects the index and item to be in variablePool already. It reads the index from the pool
     * rather than taking it as an argument, so the output slot is whatever index that pool holds.
     */
    private SingleIterationResult runSingleIter(GraphRunContext graphRunContext,
                                                List<Object> iteratorListValue,
                                                VariablePool variablePool,
                                                Map<String, List<Object>> inputs,
                                                List<Object> outputs,
                                                long startAt,
                                                GraphEngine graphEngine,
                                                Graph iterationGraph,
                                                Map<String, Double> iterRunMap,
                                                String parallelModeRunId) {
        long iterStartAt = System.currentTimeMillis();
        SingleIterationResult iterationResult = new SingleIterationResult();
        try {
            // The cast assumes the index was stored as an integer; anything else throws
            // ClassCastException. The catch below does not take that exception, so it escapes to
            // the caller.
            IntegerVariable indexVariable = (IntegerVariable) variablePool.get(Arrays.asList(this.nodeId, "index"));
            if (indexVariable == null) {
                throw new FlowEngineException(String.format("iteration %s current index not found", this.nodeId));
            }
            int currentIndex = indexVariable.getValue().intValue();
            // The only caller passes a UUID, so in practice the run id is never the index.
            String iterationRunId = parallelModeRunId != null ? parallelModeRunId : String.valueOf(currentIndex);
            int nextIndex = currentIndex + 1;
            // Runs the whole sub-graph on this engine; the output selector is then read from
            // variablePool.
            graphEngine.run(graphRunContext);
            Segment currentOutputSegment = variablePool.get(nodeData.getOutputSelector());
            if (currentOutputSegment == null) {
                throw new FlowEngineException("iteration output selector not found");
            }
            Object currentIterationOutput = currentOutputSegment.getValue();
            // Writes into the shared list at the element's own index, so results keep element
            // order whatever order the runs finish in.
            outputs.set(currentIndex, currentIterationOutput);
            // clean nodes resources
            for (String nodeId : iterationGraph.getNodeIds()) {
                // Variables stored under each sub-graph node id are removed from this pool once
                // the output has been read.
                variablePool.remove(Collections.singletonList(nodeId));
            }

            // move to next iteration
            // - update loop index
            variablePool.add(Arrays.asList(this.nodeId, "index"), nextIndex);
            // - update loop item
            if (nextIndex < iteratorListValue.size()) {
                // The item advances only while a next element exists. With 3 elements and
                // currentIndex 2, nextIndex is 3, so the item is left unchanged.
                variablePool.add(Arrays.asList(this.nodeId, "item"), iteratorListValue.get(nextIndex));
            }

            // Milliseconds are converted to seconds; for example, 1500 ms gives 1.5.
            double duration = (System.currentTimeMillis() - iterStartAt) / 1000.0;
            iterRunMap.put(iterationRunId, duration);
            // Errors the sub-graph left on its context mark the run as failed even though its
            // output was already stored; only the first message is kept.
            if (CollectionUtils.isNotEmpty(graphRunContext.getIterationErrors())) {
                iterationResult.error = true;
                iterationResult.errorMessage = graphRunContext.getIterationErrors().get(0);
            }
        } catch (FlowEngineException e) {
            logger.warn("Iteration run failed:" + e.getMessage());
            iterationResult.error = true;
            iterationResult.errorMessage = e.getMessage();
        }
        return iterationResult;
    }

    /**
     * Used by both modes. Each element gets its own engine copy, a dashless UUID run id, index and
     * item in the copy's pool, and a derived child context. A failed element's output is null and
     * its error names the element's index.
     */
    private SingleIterationResult runSingleIterParallel(GraphRunContext graphRunContext,
                                                        List<Object> iteratorListValue,
                                                        Map<String, List<Object>> inputs,
                                                        List<Object> outputs,
                                                        long startAt,
                                                        GraphEngine graphEngine,
                                                        Graph iterationGraph,
                                                        int index,
                                                        Object item,
                                                        Map<String, Double> iterRunMap) {
        // The same UUID serves as the child context's run id and as the key for the duration.
        String parallelModeRunId = UUID.randomUUID().toString().replace("-", "");
        GraphEngine graphEngineCopy = graphEngine.createCopy();
        VariablePool variablePoolCopy = graphEngineCopy.getGraphRuntimeState().getVariablePool();
        // The copy's pool gets this element's index and item, so runSingleIter fills this
        // element's slot and the sub-graph sees this element.
        variablePoolCopy.add(Arrays.asList(this.nodeId, "index"), index);
        variablePoolCopy.add(Arrays.asList(this.nodeId, "item"), item);
        GraphRunContext graphRunContextChild = graphRunContext.derive(
                graphEngineCopy,
                this,
                parallelModeRunId,
                index);
        SingleIterationResult result = this.runSingleIter(
                graphRunContextChild,
                iteratorListValue,
                variablePoolCopy,
                inputs,
                outputs,
                startAt,
                graphEngineCopy,
                iterationGraph,
                iterRunMap,
                parallelModeRunId);
        if (result.error) {
            // Clears any value the run wrote before its error was found, so a failed element's
            // slot is null under every mode.
            outputs.set(index, null);
            // The sub-run's own error, when it left one, tells more than a missing output.
            String error = graphRunContextChild.getIterationErrors().isEmpty()
                    ? result.errorMessage : graphRunContextChild.getIterationErrors().get(0);
            // For example, a failure at index 2 of node n1 with message m reads "iteration n1
            // index 2 failed: m".
            result.errorMessage = String.format("iteration %s index %d failed: %s", this.nodeId, index, error);
            // Only the exact string terminated stops the node; continue-on-error,
            // remove-abnormal-output or any other value lets it continue.
            result.shouldContinue = !ErrorHandleMode.TERMINATED.getValue().equals(this.nodeData.getErrorHandleMode());
        }
        return result;
    }
}
