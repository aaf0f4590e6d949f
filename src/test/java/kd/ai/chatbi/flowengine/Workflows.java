/*
 * Test harness that runs a workflow the way a caller does. run parses the single-quote JSON graph
 * and the user inputs, then builds a RequestContext whose listener records every event into a Run.
 * It then builds a GraphEngine over the parsed graph and a VariablePool seeded with the inputs,
 * and runs it. Afterwards, the Run's query methods filter the recorded events by type.
 */
package kd.ai.chatbi.flowengine;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.flowengine.api.RequestContext;
import kd.ai.chatbi.flowengine.event.FlowEndEvent;
import kd.ai.chatbi.flowengine.event.MessageEvent;
import kd.ai.chatbi.flowengine.event.NodeStartEvent;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphEngine;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.variable.VariablePool;

/**
 * Runs a workflow as a caller does and keeps every event. JSON may use single quotes.
 */
public final class Workflows {
    static final ObjectMapper MAPPER = new ObjectMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

    static Map<String, Object> json(String text) {
        try {
            // Malformed JSON, or a top level that cannot be read as a map, surfaces as an
            // unchecked IllegalArgumentException, so the tests need no throws clause.
            return MAPPER.readValue(text, Map.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static Run run(String graphConfig, String userInputs) {
        // Every run made through this overload uses the conversation id 'conversation'.
        return run(graphConfig, userInputs, "conversation");
    }

    static Run run(String graphConfig, String userInputs, String conversationId) {
        Map<String, Object> config = json(graphConfig);
        Run run = new Run();
        run.request = new RequestContext(conversationId, "user", new HashMap<>());
        // The listener is attached before the engine runs, so the run's events are recorded.
        run.request.addListener(run.events::add);
        run.engine = new GraphEngine("workflow", Graph.init(config, null), config, "wf", 0,
                new VariablePool(new HashMap<>(), json(userInputs)), null);
        run.engine.run(new GraphRunContext(run.request, run.engine));
        return run;
    }

    static class Run {
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());
        RequestContext request;
        GraphEngine engine;

        <T> List<T> events(Class<T> type) {
            // Streaming under the list's own lock keeps an add from happening while a copy is
            // being made.
            synchronized (events) {
                return events.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
            }
        }

        /** The root run's FlowEndEvent. */
        FlowEndEvent end() {
            // Events with a parent node id belong to nested runs; get() throws
            // NoSuchElementException when no root end event was recorded.
            return events(FlowEndEvent.class).stream().filter(e -> e.getParentNodeId() == null).findFirst().get();
        }

        List<String> messages() {
            return events(MessageEvent.class).stream().map(MessageEvent::getContent).collect(Collectors.toList());
        }

        List<String> startedNodes() {
            // Each attempt of a retried node emits its own start event, so such a node appears
            // once per attempt.
            return events(NodeStartEvent.class).stream().map(NodeStartEvent::getNodeDefineId).collect(Collectors.toList());
        }

        Map<String, Object> outputs() {
            return end().getOutputs();
        }
    }
}
