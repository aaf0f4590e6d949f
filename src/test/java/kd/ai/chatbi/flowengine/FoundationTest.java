/*
 * Covers the engine's basics: the event order of a start → answer → end run, how answer templates
 * render values, the failure for a node type with no class, deep cloning of pool segments, and the
 * selectors an answer template reads. Runs go through Workflows.run, which returns the recorded
 * events along with the engine and request. The last three tests build VariablePool,
 * VariableFactory and AnswerNode directly.
 */
package kd.ai.chatbi.flowengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.flowengine.event.FlowEndEvent;
import kd.ai.chatbi.flowengine.event.FlowStartEvent;
import kd.ai.chatbi.flowengine.event.MessageEvent;
import kd.ai.chatbi.flowengine.event.NodeStartEvent;
import kd.ai.chatbi.flowengine.nodes.answer.AnswerNode;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.variable.Variable;
import kd.ai.chatbi.flowengine.variable.VariableFactory;
import kd.ai.chatbi.flowengine.variable.VariablePool;
import kd.ai.chatbi.flowengine.variable.segment.Segment;
import kd.ai.chatbi.flowengine.variable.segment.SegmentType;

class FoundationTest {
    /**
     * The end node's output greeting is read from the answer node's 'answer', so the rendered text
     * becomes the flow's output.
     */
    static final String HELLO = "{'nodes': ["
            + "{'id': 'start', 'data': {'type': 'start'}},"
            + "{'id': 'answer', 'data': {'type': 'answer', 'answer': 'Hello {{#start.name#}}, you are {{#start.age#}}.'}},"
            + "{'id': 'end', 'data': {'type': 'end', 'outputs': [{'variable': 'greeting', 'value_selector': ['answer', 'answer']}]}}],"
            + "'edges': [{'source': 'start', 'target': 'answer'}, {'source': 'answer', 'target': 'end'}]}";

    @Test
    void startAnswerEndRunStreamsTheAnswerAndEndsWithTheEndNodeOutputs() {
        Workflows.Run run = Workflows.run(HELLO, "{'name': 'Ada', 'age': 36}");

        // The first event is the flow start, and nodes start in edge order.
        assertTrue(run.events.get(0) instanceof FlowStartEvent);
        assertEquals(Arrays.asList("start", "answer", "end"), run.startedNodes());
        assertEquals(Collections.singletonList("Hello Ada, you are 36."), run.messages());
        MessageEvent message = run.events(MessageEvent.class).get(0);
        // The recorded message event is also the head of the request's stream queue, so the event
        // list and the stream hold the same object.
        assertEquals(message, run.request.getStreamMessageQueue().peek());
        assertEquals(run.engine.getFlowInstanceId(), message.getFlowInstanceId());
        FlowEndEvent end = (FlowEndEvent) run.events.get(run.events.size() - 1);
        assertTrue(end.isSuccess());
        // The end event carries only the variables that the end node declares.
        assertEquals(Collections.singletonMap("greeting", "Hello Ada, you are 36."), end.getOutputs());
        // each node start names the node before it
        assertEquals("answer", run.events(NodeStartEvent.class).get(2).getPreviousNodeDefineId());

        // Every run gets a new flow instance id.
        assertNotEquals(run.engine.getFlowInstanceId(), Workflows.run(HELLO, "{}").engine.getFlowInstanceId());
    }

    @Test
    void answerRendersAMissingVariableAsNothingAListOnePerLineAndAnObjectAsJson() {
        String graph = "{'nodes': [{'id': 'start', 'data': {'type': 'start'}},"
                + "{'id': 'a', 'data': {'type': 'answer', 'answer': '[{{#nobody.x#}}] {{#start.list#}} {{#start.obj.k#}} {{#start.obj#}}'}}],"
                + "'edges': [{'source': 'start', 'target': 'a'}]}";
        Workflows.Run run = Workflows.run(graph, "{'list': ['x', 'y'], 'obj': {'k': 1}}");
        // The missing nobody.x renders as empty, the list renders one element per line, and the
        // path obj.k reads 1. The whole object renders as JSON indented by two spaces.
        assertEquals("[] x\ny 1 {\n  \"k\" : 1\n}", run.messages().get(0));
    }

    @Test
    void aNodeTypeWithoutAClassFailsTheRunAndStopsIt() {
        String graph = "{'nodes': [{'id': 'start', 'data': {'type': 'start'}}, {'id': 'llm', 'data': {'type': 'llm'}},"
                + "{'id': 'a', 'data': {'type': 'answer', 'answer': 'after'}}],"
                + "'edges': [{'source': 'start', 'target': 'llm'}, {'source': 'llm', 'target': 'a'}]}";
        // The llm node fails, so the run stops and the answer 'after' never runs. The error count
        // is 1.
        FlowEndEvent end = Workflows.run(graph, "{}").end();
        assertFalse(end.isSuccess());
        assertEquals("node llm failed: Unsupported node type llm", end.getError());
        assertEquals(1, end.getErrorCount());
    }

    @Test
    void anAssignerOfAnUnregisteredVersionIsUnsupported() {
        String graph = "{'nodes': [{'id': 'start', 'data': {'type': 'start'}}, {'id': 'v', 'data': {'type': 'assigner', 'version': '1'}}],"
                + "'edges': [{'source': 'start', 'target': 'v'}]}";
        // The version must be registered as well as the type. The error then names only the type.
        assertEquals("node v failed: Unsupported node type assigner", Workflows.run(graph, "{}").end().getError());
    }

    @Test
    void aPoolVariableHoldingAnObjectOrAnArrayClonesIntoAnIndependentCopy() {
        VariablePool pool = new VariablePool(new HashMap<>(), null);
        // The pool holds a nested object and a string list, both under node "n".
        pool.add(Arrays.asList("n", "o"), Workflows.json("{'a': {'b': 2}}"));
        pool.add(Arrays.asList("n", "as"), Arrays.asList("p", "q"));
        Segment<?> object = pool.get(Arrays.asList("n", "o"));
        Segment<?> copy = object.clone();
        assertEquals(SegmentType.OBJECT, copy.getValueType());
        assertEquals(object.getValue(), copy.getValue());
        ((Map<String, Map<String, Object>>) copy.getValue()).get("a").put("c", 3);
        assertEquals(Workflows.json("{'a': {'b': 2}}"), object.getValue());

        Segment<?> array = pool.get(Arrays.asList("n", "as"));
        Segment<?> arrayCopy = array.clone();
        assertEquals(SegmentType.ARRAY_STRING, arrayCopy.getValueType());
        ((List<Object>) arrayCopy.getValue()).add("r");
        assertEquals(Arrays.asList("p", "q"), array.getValue());
    }

    @Test
    void aVariableBuiltFromASegmentKeepsTheCallersId() {
        Variable<?> variable = VariableFactory.segmentToVariable(VariableFactory.buildSegment("hi"), Arrays.asList("n", "x"), "my-id", null, null);
        assertEquals("my-id", variable.getId());
    }

    @Test
    void anAnswerNodeNamesThePoolVariablesItsTemplateReads() {
        Map<String, Object> config = Workflows.json("{'id': 'ans', 'data': {'type': 'answer', "
                + "'answer': 'Hi {{#start.who#}} from {{#start.city#}}'}}");
        // The one config map serves as both the graph and the node config here.
        AnswerNode node = new AnswerNode("i", config, new GraphInitParams("workflow", "wf", config, "u", 0), null, null, null, null);
        Map<String, List<String>> expected = new HashMap<>();
        // Each key is the node id, a dot, and the placeholder text without its braces. Each value
        // is the selector that the placeholder names.
        expected.put("ans.#start.who#", Arrays.asList("start", "who"));
        expected.put("ans.#start.city#", Arrays.asList("start", "city"));
        assertEquals(expected, node.extractVariableSelectorToVariableMapping(config, config));
    }
}
