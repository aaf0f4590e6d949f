/*
 * Tests conversation variables, which keep their value between runs of the same conversation, and
 * environment variables, which are read under env. graph() declares one conversation variable and
 * a fixed environment variable greeting. It then wires start → assigner → answer, so the answer
 * shows the variable after the assigner has changed it. Runs given the same conversation id, the
 * third argument to Workflows.run, see the value the earlier run stored. The assertions inside a
 * method depend on running in order against that stored state.
 */
package kd.ai.chatbi.flowengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.flowengine.conversation.ConversationStorageFactory;
import kd.ai.chatbi.flowengine.event.FlowEndEvent;
import kd.ai.chatbi.flowengine.variable.DoubleVariable;
import kd.ai.chatbi.flowengine.variable.LongVariable;
import kd.ai.chatbi.flowengine.variable.Variable;
import kd.ai.chatbi.flowengine.variable.VariableFactory;

class ConversationVariableTest {

    /**
     * start → assigner with the given items → answer, with one conversation variable.
     */
    static String graph(String variable, String items, String answer) {
        // The items text is spliced into the assigner's list, so it may hold several
        // comma-separated items or none at all.
        return "{'conversation_variables': [" + variable + "],"
                + "'environment_variables': [{'name': 'greeting', 'value_type': 'string', 'value': 'Hi'}],"
                + "'nodes': [{'id': 'start', 'data': {'type': 'start'}},"
                + "{'id': 'set', 'data': {'type': 'assigner', 'items': [" + items + "]}},"
                + "{'id': 'a', 'data': {'type': 'answer', 'answer': '" + answer + "'}}],"
                + "'edges': [{'source': 'start', 'target': 'set'}, {'source': 'set', 'target': 'a'}]}";
    }

    @Test
    void aConversationVariableKeepsItsValueFromOneRunOfTheConversationToTheNext() {
        String graph = graph("{'name': 'count', 'value_type': 'number', 'value': 0}",
                "{'variable_selector': ['conversation', 'count'], 'operation': '+=', 'value': 1}", "Count {{#conversation.count#}}");
        // counter-A starts from the declared 0, and += 1 makes it 1. The next run on counter-A
        // reads the stored 1 and renders 2. counter-B has its own storage and starts again at 1.
        assertEquals("Count 1", Workflows.run(graph, "{}", "counter-A").messages().get(0));
        assertEquals("Count 2", Workflows.run(graph, "{}", "counter-A").messages().get(0));
        assertEquals("Count 1", Workflows.run(graph, "{}", "counter-B").messages().get(0));

        // The cast expects the factory to return the test's ServiceLoadedConversationStorage. Each
        // conversation stores exactly its one declared variable.
        ServiceLoadedConversationStorage storage = (ServiceLoadedConversationStorage) ConversationStorageFactory.getStorage();
        assertEquals(1, storage.getVariables("counter-A").size());
        assertEquals(1, storage.getVariables("counter-B").size());

        // A fractional default stays decimal: 0.5 + 1 renders 1.5, then the stored 1.5 + 1 renders
        // 2.5.
        String decimal = graph("{'name': 'total', 'value_type': 'number', 'value': 0.5}",
                "{'variable_selector': ['conversation', 'total'], 'operation': '+=', 'value': 1}", "{{#conversation.total#}}");
        assertEquals("1.5", Workflows.run(decimal, "{}", "decimal").messages().get(0));
        assertEquals("2.5", Workflows.run(decimal, "{}", "decimal").messages().get(0));
    }

    @Test
    void arrayOperationsAndOverWriteChangeTheStoredVariable() {
        String names = "{'name': 'names', 'value_type': 'array[string]', 'value': []}";
        // With input_type 'variable', value is a selector, so append adds the value of start.name
        // rather than the literal list.
        String append = graph(names, "{'variable_selector': ['conversation', 'names'], 'input_type': 'variable',"
                + "'operation': 'append', 'value': ['start', 'name']}", "{{#conversation.names#}}");
        Workflows.run(append, "{'name': 'Ada'}", "names");
        // The first run stored [Ada], and this run appends Grace. The array renders one element
        // per line.
        assertEquals("Ada\nGrace", Workflows.run(append, "{'name': 'Grace'}", "names").messages().get(0));
        String extendAndRemove = graph(names, "{'variable_selector': ['conversation', 'names'], 'operation': 'extend', 'value': ['x', 'y']},"
                + "{'variable_selector': ['conversation', 'names'], 'operation': 'remove-first'},"
                + "{'variable_selector': ['conversation', 'names'], 'operation': 'remove-last'}", "{{#conversation.names#}}");
        // The items apply in the order listed. [Ada, Grace] is extended to [Ada, Grace, x, y];
        // remove-first drops Ada and remove-last drops y, which leaves "Grace\nx".
        assertEquals("Grace\nx", Workflows.run(extendAndRemove, "{}", "names").messages().get(0));
        String clear = graph(names, "{'variable_selector': ['conversation', 'names'], 'operation': 'clear'}", "[{{#conversation.names#}}]");
        assertEquals("[]", Workflows.run(clear, "{}", "names").messages().get(0));
        // Clearing an array that is already empty also succeeds and still renders nothing between
        // the brackets.
        assertEquals("[]", Workflows.run(clear, "{}", "names").messages().get(0));

        String overWrite = graph("{'name': 'title', 'value_type': 'string', 'value': 'old'}",
                "{'variable_selector': ['conversation', 'title'], 'operation': 'over-write', 'value': 'new'}", "{{#conversation.title#}}");
        // The conversation id "title" has no stored value yet, so the declared 'old' is
        // overwritten with 'new'.
        assertEquals("new", Workflows.run(overWrite, "{}", "title").messages().get(0));
    }

    @Test
    void anOperationThatDoesNotFitOrAMissingTargetFailsTheRun() {
        String greeting = "{'name': 'title', 'value_type': 'string', 'value': 'old'}";
        // append does not fit a string variable. The error names the operation, the selector and
        // the variable's type.
        FlowEndEvent append = Workflows.run(graph(greeting,
                "{'variable_selector': ['conversation', 'title'], 'operation': 'append', 'value': 'x'}", "never"), "{}").end();
        assertFalse(append.isSuccess());
        assertEquals("node set failed: Operation append does not fit variable [conversation, title] of type string", append.getError());
        FlowEndEvent number = Workflows.run(graph(greeting,
                "{'variable_selector': ['conversation', 'title'], 'operation': 'over-write', 'value': 3}", "never"), "{}").end();
        // Writing the number 3 over a string variable is rejected the same way.
        assertTrue(number.getError().startsWith("node set failed: Operation over-write does not fit"));
        FlowEndEvent missing = Workflows.run(graph(greeting,
                "{'variable_selector': ['conversation', 'nope'], 'operation': 'clear'}", "never"), "{}").end();
        // A selector naming a variable that was never declared fails with not found, even for
        // clear.
        assertEquals("node set failed: Variable [conversation, nope] not found", missing.getError());
    }

    @Test
    void environmentVariablesAreReadUnderEnv() {
        // Empty items leave the assigner with nothing to do. env.greeting reads the declared
        // environment value 'Hi'.
        String graph = graph("{'name': 'n', 'value_type': 'number', 'value': 0}", "", "{{#env.greeting#}} {{#start.name#}}");
        assertEquals(Collections.singletonList("Hi Ada"), Workflows.run(graph, "{'name': 'Ada'}").messages());
    }

    @Test
    void aMappingKeepsItsIdAndTakesLongAndDoubleNumbers() {
        // The map returned here must be mutable, because value is replaced further down.
        Map<String, Object> mapping = Workflows.json("{'id': 'v1', 'name': 'x', 'value_type': 'number', 'value': 3.5}");
        Variable variable = VariableFactory.buildConversationVariableFromMapping(mapping);
        assertEquals("v1", variable.getId());
        assertTrue(variable instanceof DoubleVariable);
        // 5000000000 is outside the int range. Given as a Long, it builds a LongVariable, whose
        // selector is ["env", name].
        mapping.put("value", 5000000000L);
        assertTrue(VariableFactory.buildEnvironmentVariableFromMapping(mapping) instanceof LongVariable);
        assertEquals(Arrays.asList("env", "x"), VariableFactory.buildEnvironmentVariableFromMapping(mapping).getSelector());
    }
}
