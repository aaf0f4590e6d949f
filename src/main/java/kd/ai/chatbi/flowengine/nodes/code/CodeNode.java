/*
 * Runs a user script as a node: it gathers inputs from the variable pool, rejects any language but
 * javascript, passes the inputs as JSON into a new javax.script engine, and reads main's return
 * value back as JSON. Each declared output is then checked against the returned object by name and
 * type. Every failure path returns a failed result that still carries the gathered inputs; only a
 * fully matching return becomes a SUCCEEDED result holding exactly the declared outputs.
 */
package kd.ai.chatbi.flowengine.nodes.code;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;

/**
 * Code Node: runs javascript code's main(args) in-process through javax.script. args holds each
 * input by its variable name; main returns an object holding every declared output with its
 * declared type. Values cross as JSON, so outputs are plain List, Map, Number and String values.
 */
public class CodeNode extends BaseNode<CodeNodeData> {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public CodeNode(String id,
                    Map<String, Object> config,
                    GraphInitParams graphInitParams,
                    Graph graph,
                    GraphRuntimeState graphRuntimeState,
                    String previousNodeId,
                    String threadPoolId) {
        super(NodeType.CODE, CodeNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        // Read before the language check so even a rejected run reports its inputs.
        Map<String, Object> inputs = graphRuntimeState.getVariablePool().getValues(nodeData.getVariables());
        if (!"javascript".equals(nodeData.getCodeLanguage())) {
            return failed(inputs, "Unsupported code language " + nodeData.getCodeLanguage());
        }
        Object result;
        try {
            // A new manager and engine each run, so globals a script defines do not carry into the
            // next run.
            ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
            engine.eval(nodeData.getCode());
            Invocable invocable = (Invocable) engine;
            // Inputs go in as JSON text through the script's own JSON.parse, so main receives
            // native script objects and arrays rather than Java maps.
            Object args = invocable.invokeMethod(engine.get("JSON"), "parse", MAPPER.writeValueAsString(inputs));
            // Round trip: main returning {sum: 3} stringifies to {"sum":3}, which Jackson reads
            // back as a Map holding sum=3 as an Integer.
            Object json = invocable.invokeMethod(engine.get("JSON"), "stringify", invocable.invokeFunction("main", args));
            // When stringify does not give a string, as for a main returning undefined, result is
            // null and the check below fails the node.
            result = json instanceof String ? MAPPER.readValue((String) json, Object.class) : null;
        } catch (ScriptException | NoSuchMethodException | IOException e) {
            return failed(inputs, "Code run failed: " + e.getMessage());
        }
        // Arrays, strings and numbers returned by main fail here; only a JSON object passes.
        if (!(result instanceof Map)) {
            return failed(inputs, "Code main must return an object");
        }
        Map<String, Object> returned = (Map<String, Object>) result;
        Map<String, Object> outputs = new LinkedHashMap<>();
        // Outputs are checked in declared order and the first missing or mistyped one fails the
        // whole node; keys main returns that are not declared are dropped.
        for (Map.Entry<String, CodeNodeData.Output> output : nodeData.getOutputs().entrySet()) {
            String name = output.getKey();
            String type = output.getValue().getType();
            if (!returned.containsKey(name)) {
                return failed(inputs, "Output " + name + " is missing");
            }
            if (!isOfType(returned.get(name), type)) {
                return failed(inputs, "Output " + name + " is not of type " + type);
            }
            outputs.put(name, returned.get(name));
        }
        return NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.SUCCEEDED, inputs, outputs);
    }

    /**
     * A null value matches no type, and a type name outside this list fails the output.
     */
    private static boolean isOfType(Object value, String type) {
        switch (type) {
            case "string":
                return value instanceof String;
            case "number":
                return value instanceof Number;
            case "object":
                return value instanceof Map;
            case "array[string]":
                return isListOf(value, String.class);
            case "array[number]":
                return isListOf(value, Number.class);
            case "array[object]":
                return isListOf(value, Map.class);
            default:
                return false;
        }
    }

    private static boolean isListOf(Object value, Class<?> elementClass) {
        // An empty list passes any array type, while a null element fails every one; "number"
        // accepts each Number subclass Jackson produces, such as Integer, Long or Double.
        return value instanceof List && ((List<?>) value).stream().allMatch(elementClass::isInstance);
    }
}
