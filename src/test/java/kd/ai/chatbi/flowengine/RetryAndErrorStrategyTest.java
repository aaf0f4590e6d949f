/*
 * Checks how a node's retry_config and error_strategy settings change a workflow run. It builds
 * small graph JSON strings, runs them through Workflows.run and asserts on the recorded node-start
 * events, the answer messages and the root end event. graph wires start to the node under test,
 * then on to an answer that prints the node's sum, and through a fail-branch edge to a 'failed'
 * answer. code wraps a JavaScript snippet as a code node that declares a numeric sum output.
 */
package kd.ai.chatbi.flowengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.flowengine.event.NodeStartEvent;

class RetryAndErrorStrategyTest {
    /**
     * Every code node built from this script fails on each attempt, so the node's settings alone
     * decide what follows.
     */
    static final String THROWS = "function main(args) { throw new Error(\"boom\"); }";
    /**
     * Two retries 100 ms apart give three attempts in all, with at least 200 ms of waiting between
     * them.
     */
    static final String RETRY = "'retry_config': {'retry_enabled': true, 'max_retries': 2, 'retry_interval': 100}";
    static final String DEFAULT_VALUE = "'error_strategy': 'default-value', 'default_value': [{'key': 'sum', 'type': 'number', 'value': 0}]";

    /**
     * start → node → "sum is ..." answer (edge handle success-source when given) and a fail-branch
     * edge to a "failed" answer.
     */
    static String graph(String node, String successHandle) {
        // Passing the text null leaves the success edge without a handle; the fail-branch edge to
        // 'bad' is always added, so each test can see which answer ran.
        return "{'nodes': [{'id': 'start', 'data': {'type': 'start'}}, {'id': 'node', 'data': " + node + "},"
                + "{'id': 'ok', 'data': {'type': 'answer', 'answer': 'sum is {{#node.sum#}}'}},"
                + "{'id': 'bad', 'data': {'type': 'answer', 'answer': 'failed'}}],"
                + "'edges': [{'source': 'start', 'target': 'node'}, {'source': 'node', 'target': 'ok', 'sourceHandle': " + successHandle + "},"
                + "{'source': 'node', 'target': 'bad', 'sourceHandle': 'fail-branch'}]}";
    }

    static String code(String code, String settings) {
        // The script is placed inside single quotes, so it must not contain one itself; settings
        // are spliced in as extra keys of the node's data.
        return "{'type': 'code', 'code_language': 'javascript', 'code': '" + code + "', 'outputs': {'sum': {'type': 'number'}}, " + settings + "}";
    }

    @Test
    void aFailingNodeRunsAgainUpToMaxRetriesApart() {
        long startAt = System.currentTimeMillis();
        Workflows.Run run = Workflows.run(graph(code(THROWS, RETRY), "null"), "{}");
        // Retry indexes 0, 1 and 2 are the first attempt plus max_retries reruns; the filter drops
        // start's own start event.
        assertEquals(Arrays.asList(0, 1, 2), run.events(NodeStartEvent.class).stream()
                .filter(e -> e.getNodeDefineId().equals("node")).map(NodeStartEvent::getRetryIndex).collect(Collectors.toList()));
        // Two 100 ms intervals between three attempts give the 200 ms lower bound.
        assertTrue(System.currentTimeMillis() - startAt >= 200);
        assertFalse(run.end().isSuccess());
    }

    @Test
    void defaultValueGoesOnWithTheDefaultsAndTheRunSucceeds() {
        Workflows.Run run = Workflows.run(graph(code(THROWS, DEFAULT_VALUE), "null"), "{}");
        // The default sum of 0 reaches the answer on the unhandled edge, and no 'failed' message
        // appears.
        assertEquals(Collections.singletonList("sum is 0"), run.messages());
        assertTrue(run.end().isSuccess());
    }

    @Test
    void aNullDefaultValueFailsTheRunNamingTheException() {
        // Only the default's value becomes null; the run then fails with the exception's class
        // name as its error.
        Workflows.Run run = Workflows.run(graph(code(THROWS, DEFAULT_VALUE.replace("'value': 0", "'value': null")), "null"), "{}");
        assertEquals(Collections.emptyList(), run.messages());
        assertFalse(run.end().isSuccess());
        assertEquals("java.lang.NullPointerException", run.end().getError());
    }

    @Test
    void failBranchTakesTheFailBranchEdgeOnFailureAndTheSuccessEdgeOtherwise() {
        String failBranch = "'error_strategy': 'fail-branch'";
        // With 'success-source' on the ok edge, a throwing node reaches only 'bad', and a node
        // returning sum 1 reaches only 'ok'.
        assertEquals(Collections.singletonList("failed"),
                Workflows.run(graph(code(THROWS, failBranch), "'success-source'"), "{}").messages());
        assertEquals(Collections.singletonList("sum is 1"), Workflows.run(graph(code("function main(args) { return {sum: 1}; }",
                failBranch), "'success-source'"), "{}").messages());
    }

    @Test
    void typesOutsideTheListsIgnoreRetryAndErrorStrategy() {
        String assigner = "{'type': 'assigner', 'items': [{'variable_selector': ['conversation', 'nope'], 'operation': 'clear'}], "
                + RETRY + ", " + DEFAULT_VALUE + "}";
        Workflows.Run run = Workflows.run(graph(assigner, "null"), "{}");
        // A single start of 'node' shows that no retry happened, and the error shows that no
        // default value was used.
        assertEquals(Arrays.asList("start", "node"), run.startedNodes());
        assertEquals("node node failed: Variable [conversation, nope] not found", run.end().getError());
    }
}
