/*
 * Checks the tool node: a tool registered with ToolFactory.registerTool under a provider and a
 * name is called with its parameters resolved from variable, constant and mixed-template forms.
 * Its result then reaches later nodes as text and as json.
 */
package kd.ai.chatbi.flowengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.flowengine.event.FlowEndEvent;
import kd.ai.chatbi.flowengine.nodes.tool.ToolFactory;

class ToolNodeTest {

    static String graph(String tool, String answer) {
        // x comes from the start input, y is the constant 2 and note renders a template against
        // start.name, so each parameter shows one way of resolving.
        return "{'nodes': [{'id': 'start', 'data': {'type': 'start'}},"
                + "{'id': 'tool', 'data': {'type': 'tool', 'provider_id': 'math', 'tool_name': '" + tool + "', 'tool_parameters': {"
                + "  'x': {'type': 'variable', 'value': ['start', 'x']}, 'y': {'type': 'constant', 'value': 2},"
                + "  'note': {'type': 'mixed', 'value': 'for {{#start.name#}}'}}}},"
                + "{'id': 'ans', 'data': {'type': 'answer', 'answer': '" + answer + "'}}],"
                + "'edges': [{'source': 'start', 'target': 'tool'}, {'source': 'tool', 'target': 'ans'}]}";
    }

    @Test
    void aRegisteredToolGetsTheResolvedParametersAndItsResultFeedsLaterNodes() {
        ToolFactory.registerTool("math", "add", parameters ->
                ((Number) parameters.get("x")).intValue() + ((Number) parameters.get("y")).intValue());
        ToolFactory.registerTool("math", "describe", parameters -> parameters);
        // add returns 40 + 2 as a number, and tool.text renders it as 42.
        assertEquals(Collections.singletonList("42"), Workflows.run(graph("add", "{{#tool.text#}}"), "{'x': 40}").messages());
        Workflows.Run described = Workflows.run(graph("describe", "{{#tool.json.note#}} / {{#tool.text#}}"), "{'x': 1, 'name': 'Ada'}");
        // describe returns the resolved parameter map itself, so json.note reads the rendered
        // template, and text is the map serialized in x, y, note order.
        assertEquals("for Ada / {\"x\":1,\"y\":2,\"note\":\"for Ada\"}", described.messages().get(0));
    }

    @Test
    void anUnknownToolOrOneThatThrowsFailsTheRun() {
        // nobody is never registered, so the node fails and its error is prefixed with the node
        // id.
        FlowEndEvent unknown = Workflows.run(graph("nobody", ""), "{}").end();
        assertFalse(unknown.isSuccess());
        assertEquals("node tool failed: Tool math/nobody is not registered", unknown.getError());
        ToolFactory.registerTool("math", "broken", parameters -> {
            throw new IllegalStateException("division by zero");
        });
        // The tool's exception message is wrapped first with provider and name, then with the node
        // id.
        assertEquals("node tool failed: Tool math/broken failed: division by zero", Workflows.run(graph("broken", ""), "{}").end().getError());
    }
}
