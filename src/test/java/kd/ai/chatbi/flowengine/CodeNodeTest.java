/*
 * Tests the code node, which runs a script's main function on variables taken from the start node
 * and hands its declared outputs to later nodes. Each case builds a start → code → answer graph
 * with graph() and runs it through Workflows.run. A successful run is checked by the answer it
 * streams. A failing run is checked by the end event's error text, which begins with the failing
 * node's id.
 */
package kd.ai.chatbi.flowengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.flowengine.event.FlowEndEvent;

class CodeNodeTest {

    /**
     * The script is spliced between single quotes, so test scripts may contain only double quotes.
     * Script argument 'a' is read from start.a and 'b' from start.b. Only the output 'out' is
     * declared, and outputType is its type.
     */
    static String graph(String language, String code, String outputType) {
        return "{'nodes': [{'id': 'start', 'data': {'type': 'start'}},"
                + "{'id': 'code', 'data': {'type': 'code', 'code_language': '" + language + "', 'code': '" + code + "',"
                + "  'variables': [{'variable': 'a', 'value_selector': ['start', 'a']}, {'variable': 'b', 'value_selector': ['start', 'b']}],"
                + "  'outputs': {'out': {'type': '" + outputType + "'}}}},"
                + "{'id': 'ans', 'data': {'type': 'answer', 'answer': '{{#code.out#}}'}}],"
                + "'edges': [{'source': 'start', 'target': 'code'}, {'source': 'code', 'target': 'ans'}]}";
    }

    @Test
    void mainReturnsTheDeclaredOutputsAsPlainValues() {
        // With a=2 and b=3, main returns {out: 5}, and the answer template {{#code.out#}} renders
        // it as the one message "5".
        Workflows.Run sum = Workflows.run(graph("javascript", "function main(args) { return {out: args.a + args.b}; }", "number"),
                "{'a': 2, 'b': 3}");
        assertEquals(Collections.singletonList("5"), sum.messages());
        assertTrue(sum.end().isSuccess());
        // An array[string] output renders one element per line: "to be or" splits into three
        // strings joined by newlines.
        assertEquals(Collections.singletonList("to\nbe\nor"), Workflows.run(graph("javascript",
                "function main(args) { return {out: args.a.split(\" \")}; }", "array[string]"), "{'a': 'to be or'}").messages());
    }

    @Test
    void eachWayTheCodeCanGoWrongFailsTheRunNamingTheCause() {
        // Each row holds the language, the script, the declared output type and the cause the
        // error must start with. The rows cover an unknown language, a syntax error, a thrown
        // error, a wrong scalar type, a mixed array, a missing output and a non-object return.
        String[][] cases = {
                {"python3", "def main(): pass", "number", "Unsupported code language python3"},
                {"javascript", "function main(args) { return {out: ; }", "number", "Code run failed: <eval>:1:35 Expected an operand"},
                {"javascript", "function main(args) { throw new Error(\"bad input\"); }", "number", "Code run failed: Error: bad input"},
                {"javascript", "function main(args) { return {out: \"five\"}; }", "number", "Output out is not of type number"},
                {"javascript", "function main(args) { return {out: [1, \"x\"]}; }", "array[number]", "Output out is not of type array[number]"},
                {"javascript", "function main(args) { return {}; }", "number", "Output out is missing"},
                {"javascript", "function main(args) { return 5; }", "number", "Code main must return an object"}};
        for (String[] c : cases) {
            // Empty inputs are enough here, because none of these scripts reads args.
            FlowEndEvent end = Workflows.run(graph(c[0], c[1], c[2]), "{}").end();
            assertFalse(end.isSuccess());
            // The check uses startsWith because text after the cause may add detail. The actual
            // error is passed as the message so a failure shows it.
            assertTrue(end.getError().startsWith("node code failed: " + c[3]), end.getError());
        }
    }
}
