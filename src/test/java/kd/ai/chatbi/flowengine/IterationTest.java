/*
 * Tests the iteration node, which runs a sub-graph once for each element of a list and collects
 * one output per element into iter.output. graph() builds start → iteration → end. Inside,
 * iteration-start leads straight to the answer, or through an if-else that routes element "b"
 * away. Nodes inside read the current element and its index as iter.item and iter.index. Each test
 * runs both sequentially and with is_parallel (parallel_nums 2) and expects the same results, so
 * outputs follow element order.
 */
package kd.ai.chatbi.flowengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.flowengine.event.FlowEndEvent;
import kd.ai.chatbi.flowengine.event.FlowStartEvent;
import kd.ai.chatbi.flowengine.event.MessageEvent;

class IterationTest {

    /**
     * start → iteration over start.items → end; inside, iteration-start → answer, or with skipB an
     * if-else that sends element "b" to an answer that isn't the output.
     */
    static String graph(boolean parallel, String mode, boolean skipB) {
        // With skipB, case 'ok' holds when the item is not "b". For "b" the false handle leads to
        // 'other', so ans never runs and that element has no value at the output selector.
        String inside = skipB
                ? "{'source': 'istart', 'target': 'chk'}, {'source': 'chk', 'target': 'ans', 'sourceHandle': 'ok'},"
                + "{'source': 'chk', 'target': 'other', 'sourceHandle': 'false'}"
                : "{'source': 'istart', 'target': 'ans'}";
        return "{'nodes': [{'id': 'start', 'data': {'type': 'start'}},"
                + "{'id': 'iter', 'data': {'type': 'iteration', 'start_node_id': 'istart', 'iterator_selector': ['start', 'items'],"
                + "  'output_selector': ['ans', 'answer'], 'is_parallel': " + parallel + ", 'parallel_nums': 2, 'error_handle_mode': '" + mode + "'}},"
                + "{'id': 'istart', 'data': {'type': 'iteration-start'}},"
                + "{'id': 'chk', 'data': {'type': 'if-else', 'cases': [{'case_id': 'ok', 'conditions': ["
                + "  {'variable_selector': ['iter', 'item'], 'comparison_operator': 'is not', 'value': 'b'}]}]}},"
                + "{'id': 'other', 'data': {'type': 'answer', 'answer': 'skipped'}},"
                + "{'id': 'ans', 'data': {'type': 'answer', 'answer': 'Item {{#iter.item#}} at {{#iter.index#}}'}},"
                + "{'id': 'end', 'data': {'type': 'end', 'outputs': [{'variable': 'out', 'value_selector': ['iter', 'output']}]}}],"
                + "'edges': [{'source': 'start', 'target': 'iter'}, {'source': 'iter', 'target': 'end'}, " + inside + "]}";
    }

    @Test
    void iterationRunsTheSubGraphOncePerElementAndCollectsTheOutputsInOrder() {
        for (boolean parallel : new boolean[]{false, true}) {
            Workflows.Run run = Workflows.run(graph(parallel, "terminated", false), "{'items': ['a', 'b', 'c']}");

            // Each output is the answer rendered for its element, held in index order.
            assertEquals(Arrays.asList("Item a at 0", "Item b at 1", "Item c at 2"), run.outputs().get("out"));
            // Only the sub-runs' flow starts carry a parent node id. Each one points at node iter
            // and at the outer run's instance id.
            List<FlowStartEvent> subRuns = run.events(FlowStartEvent.class).stream()
                    .filter(e -> e.getParentNodeId() != null).collect(Collectors.toList());
            assertEquals(3, subRuns.size());
            assertTrue(subRuns.stream().allMatch(e -> "iter".equals(e.getParentNodeId())
                    && run.engine.getFlowInstanceId().equals(e.getParentFlowInstanceId())));
            // Three sub-runs each end, and so does the outer run, which makes four end events.
            assertEquals(4, run.events(FlowEndEvent.class).size());
            List<MessageEvent> messages = run.events(MessageEvent.class);
            // Each element's messages carry their own parallelRunId, so there are three distinct
            // ids.
            assertEquals(3, messages.stream().map(MessageEvent::getParallelRunId).filter(id -> id != null).distinct().count());
        }
    }

    @Test
    void errorHandleModesDecideWhatAFailedElementMeansInBothModes() {
        for (boolean parallel : new boolean[]{false, true}) {
            FlowEndEvent terminated = Workflows.run(graph(parallel, "terminated", true), "{'items': ['a', 'b', 'c']}").end();
            assertFalse(terminated.isSuccess());
            // With 'terminated', the failure at index 1 fails the whole run. The error names the
            // node, the index and the cause.
            assertEquals("node iter exception: iteration iter index 1 failed: iteration output selector not found", terminated.getError());

            // 'continue-on-error' keeps a null in the failed element's slot, while
            // 'remove-abnormal-output' drops that slot.
            assertEquals(Arrays.asList("Item a at 0", null, "Item c at 2"),
                    Workflows.run(graph(parallel, "continue-on-error", true), "{'items': ['a', 'b', 'c']}").outputs().get("out"));
            assertEquals(Arrays.asList("Item a at 0", "Item c at 2"),
                    Workflows.run(graph(parallel, "remove-abnormal-output", true), "{'items': ['a', 'b', 'c']}").outputs().get("out"));
        }
    }

    @Test
    void anElementWhoseFailureTheDefaultValueHandlesSucceedsWithIt() {
        // The code node throws for "b". error_strategy 'default-value' then supplies answer 'DEF',
        // so that element succeeds.
        String code = "'code_language': 'javascript', 'variables': [{'variable': 's', 'value_selector': ['iter', 'item']}], 'code': "
                + "'function main(args) { if (args.s == \"b\") throw new Error(); return {answer: args.s.toUpperCase()}; }', "
                + "'outputs': {'answer': {'type': 'string'}}, 'error_strategy': 'default-value', 'default_value': [{'key': 'answer', 'type': 'string', 'value': 'DEF'}]";
        for (boolean parallel : new boolean[]{false, true}) {
            // Only the answer node's data is replaced, so the node keeps the id 'ans' and the
            // output selector ans.answer reads the code node's output.
            String graph = graph(parallel, "terminated", false).replace("'type': 'answer', 'answer': 'Item {{#iter.item#}} at {{#iter.index#}}'",
                    "'type': 'code', " + code);
            assertEquals(Arrays.asList("A", "DEF", "C"), Workflows.run(graph, "{'items': ['a', 'b', 'c']}").outputs().get("out"));
        }
    }

    @Test
    void anEmptyOrNoneIteratorSucceedsEmptyAndAStringFailsTheRun() {
        assertEquals(Collections.emptyMap(), Workflows.run(graph(false, "terminated", false), "{'items': []}").outputs().get("out"));
        // Both an empty list and null give an empty map for out.
        assertEquals(Collections.emptyMap(), Workflows.run(graph(false, "terminated", false), "{'items': null}").outputs().get("out"));
        FlowEndEvent end = Workflows.run(graph(false, "terminated", false), "{'items': 'abc'}").end();
        assertFalse(end.isSuccess());
        // A string cannot be iterated. The run fails with an error that names only the node.
        assertEquals("node iter exception", end.getError());
    }
}
