/*
 * Tests branching through whole runs and one unit: Workflows.run executes a graph written as
 * single-quoted JSON against inputs, and the returned run's outputs, messages, started nodes,
 * events and end event are checked. The if-else, run-condition, parallel and failure tests build
 * small graphs; the last test drives ConditionProcessor directly against a VariablePool to pin
 * each comparison operator.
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

import kd.ai.chatbi.flowengine.condition.Condition;
import kd.ai.chatbi.flowengine.condition.ConditionProcessor;
import kd.ai.chatbi.flowengine.event.FlowEndEvent;
import kd.ai.chatbi.flowengine.runtime.event.BaseParallelBranchEvent;
import kd.ai.chatbi.flowengine.runtime.event.ParallelBranchRunFailedEvent;
import kd.ai.chatbi.flowengine.runtime.event.ParallelBranchRunStartedEvent;
import kd.ai.chatbi.flowengine.runtime.event.ParallelBranchRunSucceededEvent;
import kd.ai.chatbi.flowengine.variable.VariablePool;

class BranchingTest {

    @Test
    void ifElseTakesTheFirstCaseThatHoldsAndTheAggregatorPassesOnTheBranchThatRan() {
        // The check node's out edges use sourceHandle to pick a branch: a case id for a case that
        // holds, 'false' when none does; all three answers meet at agg, whose output the end node
        // returns as result.
        String graph = "{'nodes': [{'id': 'start', 'data': {'type': 'start'}},"
                + "{'id': 'check', 'data': {'type': 'if-else', 'cases': ["
                + "  {'case_id': 'top', 'logical_operator': 'and', 'conditions': ["
                + "    {'variable_selector': ['start', 'score'], 'comparison_operator': '≥', 'value': '90'},"
                + "    {'variable_selector': ['start', 'tags'], 'comparison_operator': 'contains', 'value': 'gold'}]},"
                + "  {'case_id': 'pass', 'logical_operator': 'or', 'conditions': ["
                + "    {'variable_selector': ['start', 'score'], 'comparison_operator': '≥', 'value': '60'},"
                + "    {'variable_selector': ['start', 'name'], 'comparison_operator': 'contains', 'value': 'VIP'}]}]}},"
                + "{'id': 'top', 'data': {'type': 'answer', 'answer': 'top'}},"
                + "{'id': 'pass', 'data': {'type': 'answer', 'answer': 'pass'}},"
                + "{'id': 'fail', 'data': {'type': 'answer', 'answer': 'fail'}},"
                + "{'id': 'agg', 'data': {'type': 'variable-aggregator', 'variables': [['top', 'answer'], ['pass', 'answer'], ['fail', 'answer']]}},"
                + "{'id': 'end', 'data': {'type': 'end', 'outputs': [{'variable': 'result', 'value_selector': ['agg', 'output']}]}}],"
                + "'edges': [{'source': 'start', 'target': 'check'},"
                + "{'source': 'check', 'target': 'top', 'sourceHandle': 'top'}, {'source': 'check', 'target': 'pass', 'sourceHandle': 'pass'},"
                + "{'source': 'check', 'target': 'fail', 'sourceHandle': 'false'},"
                + "{'source': 'top', 'target': 'agg'}, {'source': 'pass', 'target': 'agg'}, {'source': 'fail', 'target': 'agg'},"
                + "{'source': 'agg', 'target': 'end'}]}";

        // 95 ≥ 90 and tags contain gold, so both 'and' conditions of the top case hold.
        assertEquals("top", Workflows.run(graph, "{'score': 95, 'tags': ['gold'], 'name': 'x'}").outputs().get("result"));
        // Top fails on the missing gold tag, then pass holds because 95 ≥ 60.
        assertEquals("pass", Workflows.run(graph, "{'score': 95, 'tags': ['silver'], 'name': 'x'}").outputs().get("result"));
        // Pass is an 'or' case, so the VIP name alone is enough although 10 is under 60.
        assertEquals("pass", Workflows.run(graph, "{'score': 10, 'tags': [], 'name': 'a VIP'}").outputs().get("result"));
        Workflows.Run failed = Workflows.run(graph, "{'score': 40, 'tags': [], 'name': 'x'}");
        assertEquals("fail", failed.outputs().get("result"));
        // Only the taken branch starts; top and pass never run, yet agg still runs with just the
        // fail answer.
        assertEquals(Arrays.asList("start", "check", "fail", "agg", "end"), failed.startedNodes());
        // a variable nobody set makes every condition false
        assertEquals("fail", Workflows.run(graph, "{}").outputs().get("result"));
    }

    @Test
    void anEdgeWithAConditionIsTakenOnlyWhenItHolds() {
        // A single edge guarded by run_condition; the answer node's text is what messages
        // collects.
        String graph = "{'nodes': [{'id': 'start', 'data': {'type': 'start'}}, {'id': 'en', 'data': {'type': 'answer', 'answer': 'Hello'}}],"
                + "'edges': [{'source': 'start', 'target': 'en', 'run_condition': {'type': 'condition', 'conditions': ["
                + "{'variable_selector': ['start', 'lang'], 'comparison_operator': 'is', 'value': 'en'}]}}]}";
        assertEquals(Collections.singletonList("Hello"), Workflows.run(graph, "{'lang': 'en'}").messages());
        // With lang fr the condition fails and the edge is skipped, so no message is produced.
        assertEquals(Collections.emptyList(), Workflows.run(graph, "{'lang': 'fr'}").messages());
    }

    @Test
    void parallelBranchesRunAtOnceAndTheNodeTheyMeetAtRunsOnceAfterBoth() {
        // start forks to a and b, b continues to b2, and a and b2 both lead to end, which reads
        // one value from each branch.
        String graph = "{'nodes': [{'id': 'start', 'data': {'type': 'start'}},"
                + "{'id': 'a', 'data': {'type': 'answer', 'answer': 'A'}}, {'id': 'b', 'data': {'type': 'answer', 'answer': 'B'}},"
                + "{'id': 'b2', 'data': {'type': 'answer', 'answer': 'B2'}},"
                + "{'id': 'end', 'data': {'type': 'end', 'outputs': [{'variable': 'a', 'value_selector': ['a', 'answer']},"
                + "{'variable': 'b', 'value_selector': ['b2', 'answer']}]}}],"
                + "'edges': [{'source': 'start', 'target': 'a'}, {'source': 'start', 'target': 'b'}, {'source': 'b', 'target': 'b2'},"
                + "{'source': 'a', 'target': 'end'}, {'source': 'b2', 'target': 'end'}]}";
        Workflows.Run run = Workflows.run(graph, "{}");

        // Sorted because the two branches may emit in either order.
        assertEquals(Arrays.asList("A", "B", "B2"), run.messages().stream().sorted().collect(Collectors.toList()));
        List<String> started = run.startedNodes();
        assertEquals(1, Collections.frequency(started, "end"));
        // end runs once and only after both branches, so it is the last started node.
        assertEquals("end", started.get(started.size() - 1));
        assertEquals(Workflows.json("{'a': 'A', 'b': 'B2'}"), run.outputs());
        // One start event per branch, a and b; b2 runs inside b's branch and opens none.
        assertEquals(2, run.events(ParallelBranchRunStartedEvent.class).size());
        List<BaseParallelBranchEvent> succeeded = run.events(ParallelBranchRunSucceededEvent.class).stream()
                .map(BaseParallelBranchEvent.class::cast).collect(Collectors.toList());
        assertEquals(Arrays.asList("a", "b"), succeeded.stream().map(BaseParallelBranchEvent::getParallelStartNodeId).sorted().collect(Collectors.toList()));
        // Both branches belong to one fork, so every branch event carries the same parallel id.
        assertEquals(1, run.events(BaseParallelBranchEvent.class).stream().map(BaseParallelBranchEvent::getParallelId).distinct().count());
    }

    @Test
    void aFailedBranchFailsTheRunAndTheJoinDoesNotRun() {
        // Same fork shape, but bad has type llm, which the run rejects, so one branch fails before
        // end.
        String graph = "{'nodes': [{'id': 'start', 'data': {'type': 'start'}},"
                + "{'id': 'a', 'data': {'type': 'answer', 'answer': 'A'}}, {'id': 'bad', 'data': {'type': 'llm'}},"
                + "{'id': 'end', 'data': {'type': 'end'}}],"
                + "'edges': [{'source': 'start', 'target': 'a'}, {'source': 'start', 'target': 'bad'},"
                + "{'source': 'a', 'target': 'end'}, {'source': 'bad', 'target': 'end'}]}";
        Workflows.Run run = Workflows.run(graph, "{}");
        FlowEndEvent end = run.end();
        assertFalse(end.isSuccess());
        // The run error is the node failure message prefixed with the node id.
        assertEquals("node bad failed: Unsupported node type llm", end.getError());
        assertFalse(run.startedNodes().contains("end"));
        ParallelBranchRunFailedEvent failed = run.events(ParallelBranchRunFailedEvent.class).get(0);
        assertEquals("bad", failed.getParallelStartNodeId());
        // The branch failure event names the branch by its first node and carries exactly the
        // run's error text.
        assertEquals(end.getError(), failed.getError());
    }

    @Test
    void conditionOperatorsFollowTheVariableTypeAndAnyOtherOperatorIsFalse() {
        // One pool holding a string, an empty string, an integer, a double, a list and a null, all
        // under node n.
        VariablePool pool = new VariablePool(null, null);
        pool.add(Arrays.asList("n", "s"), "hello world");
        pool.add(Arrays.asList("n", "e"), "");
        pool.add(Arrays.asList("n", "i"), 36);
        pool.add(Arrays.asList("n", "d"), 2.5);
        pool.add(Arrays.asList("n", "l"), Arrays.asList("x", "y"));
        // add accepts a null value without throwing.
        pool.add(Arrays.asList("n", "none"), null);
        // Each row is name, operator, right-hand text and expected result; the right side is
        // always text and is compared by the type of the pool value, e.g. 36 > 35.5 holds
        // numerically, while = on a string and contains on a number are false, and empty or null
        // tests ignore the right side.
        String[][] cases = {
                {"s", "contains", "lo w", "true"}, {"s", "not contains", "lo w", "false"}, {"s", "start with", "hell", "true"},
                {"s", "end with", "world", "true"}, {"s", "is", "hello world", "true"}, {"s", "is not", "hello world", "false"},
                {"e", "empty", "", "true"}, {"s", "not empty", "", "true"}, {"s", "=", "1", "false"},
                {"i", "=", "36", "true"}, {"i", "≠", "36", "false"}, {"i", ">", "35.5", "true"}, {"i", "<", "36", "false"},
                {"d", "≥", "2.5", "true"}, {"d", "≤", "2", "false"}, {"i", "=", "abc", "false"}, {"i", "contains", "3", "false"},
                {"l", "contains", "y", "true"}, {"l", "not contains", "y", "false"}, {"l", "empty", "", "false"},
                {"l", "not empty", "", "true"}, {"l", "is", "x", "false"},
                {"none", "null", "", "true"}, {"missing", "null", "", "true"}, {"s", "null", "", "false"},
                {"s", "not null", "", "true"}, {"missing", "is", "", "false"}, {"missing", "empty", "", "false"}};
        ConditionProcessor processor = new ConditionProcessor();
        for (String[] c : cases) {
            // One condition per call; the joined row text is the assertion message, so a failure
            // names its row.
            assertEquals(Boolean.parseBoolean(c[3]), processor.processConditions(pool, Collections.singletonList(condition(c[0], c[1], c[2])), "and")
                    .isFinalResult(), String.join(" ", c));
        }
        // i > 40 is false and s contains hello is true, so and gives false and or gives true.
        List<Condition> oneOfTwo = Arrays.asList(condition("i", ">", "40"), condition("s", "contains", "hello"));
        assertFalse(processor.processConditions(pool, oneOfTwo, "and").isFinalResult());
        assertTrue(processor.processConditions(pool, oneOfTwo, "or").isFinalResult());
        // One result per condition in list order, whatever the final combination.
        assertEquals(Arrays.asList(false, true), processor.processConditions(pool, oneOfTwo, "or").getConditionResults());
    }

    /**
     * Every condition reads node n, so a name never added, like missing, selects nothing.
     */
    private static Condition condition(String name, String operator, String value) {
        Condition condition = new Condition();
        condition.setVariableSelector(Arrays.asList("n", name));
        condition.setComparisonOperator(operator);
        condition.setValue(value);
        return condition;
    }
}
