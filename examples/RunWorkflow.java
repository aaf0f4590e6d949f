/*
 * Loads a workflow graph config from the JSON file named by the first argument and optional user
 * inputs from the second, puts the inputs into a new variable pool, and runs the graph through
 * GraphEngine with a request context whose one listener prints each fired event. The outputs are
 * read from the engine's runtime state only after run returns.
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.ai.chatbi.flowengine.api.RequestContext;
import kd.ai.chatbi.flowengine.event.Event;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphEngine;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.variable.VariablePool;

/**
 * Runs a workflow: RunWorkflow <graph config file> [user inputs as a JSON object]. Prints each
 * event the run fires as JSON, then the flow's outputs.
 */
public class RunWorkflow {
    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // args[0] is required; without it the array access throws before anything is built.
        Map<String, Object> graphConfig = mapper.readValue(new File(args[0]), Map.class);
        Map<String, Object> userInputs = args.length > 1 ? mapper.readValue(args[1], Map.class) : new HashMap<>();

        VariablePool variablePool = new VariablePool(new HashMap<>(), userInputs);
        RequestContext requestContext = new RequestContext(UUID.randomUUID().toString(), "example-user", new HashMap<>());
        // Event objects print through their own toJsonString; any other event object becomes a
        // Jackson tree with an added eventType field holding its simple class name.
        requestContext.addListener(event -> System.out.println(event instanceof Event ? ((Event) event).toJsonString()
                : mapper.<ObjectNode>valueToTree(event).put("eventType", event.getClass().getSimpleName())));
        Graph graph = Graph.init(graphConfig, null);
        GraphEngine graphEngine = new GraphEngine("workflow", graph, graphConfig, args[0], 0, variablePool, null);
        graphEngine.run(new GraphRunContext(requestContext, graphEngine));
        System.out.println("outputs: " + mapper.writeValueAsString(graphEngine.getGraphRuntimeState().getOutputs()));
    }
}
