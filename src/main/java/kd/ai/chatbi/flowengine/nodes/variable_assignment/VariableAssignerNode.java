/*
 * Changes existing pool variables. For each configured item in turn, the node looks up the target
 * and resolves the operand, either a constant or another variable's value. It then computes the
 * new value with apply, checks with fits that the value still matches the variable's declared
 * type, and writes it back. Items run one after another, so a later item sees what an earlier one
 * wrote, and the first failing item stops the node with the inputs gathered so far. Conversation
 * variables are rebuilt and saved; other scopes get the raw value.
 */
package kd.ai.chatbi.flowengine.nodes.variable_assignment;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.chatbi.flowengine.variable.ConversationVariableHelper;
import kd.ai.chatbi.flowengine.variable.Variable;
import kd.ai.chatbi.flowengine.variable.VariableFactory;
import kd.ai.chatbi.flowengine.variable.VariableNodeIdConstants;
import kd.ai.chatbi.flowengine.variable.VariablePool;
import kd.ai.chatbi.flowengine.variable.segment.Segment;
import kd.ai.chatbi.flowengine.variable.segment.SegmentType;

/**
 * Variable Assigner Node: applies each item's operation to its variable and puts the new value in
 * the pool; a conversation variable keeps its id and type and is saved for the run's
 * conversation. A missing variable, or an operation that does not fit its type, fails the node.
 */
public class VariableAssignerNode extends BaseNode<VariableAssignerNodeData> {
    public VariableAssignerNode(String id,
                                Map<String, Object> config,
                                GraphInitParams graphInitParams,
                                Graph graph,
                                GraphRuntimeState graphRuntimeState,
                                String previousNodeId,
                                String threadPoolId) {
        super(NodeType.VARIABLE_ASSIGNER, VariableAssignerNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        VariablePool variablePool = graphRuntimeState.getVariablePool();
        Map<String, Object> inputs = new HashMap<>();
        for (VariableAssignerNodeData.Item item : nodeData.getItems()) {
            List<String> selector = item.getVariableSelector();
            Segment target = variablePool.get(selector);
            // Only a Variable can be assigned; a segment that is not a Variable fails the same way
            // as a missing one, since its declared value type is needed for the check below.
            if (!(target instanceof Variable)) {
                return failed(inputs, "Variable " + selector + " not found");
            }
            Object value = item.getValue();
            if ("variable".equals(item.getInputType())) {
                Segment source = variablePool.get((List<String>) value);
                if (source == null) {
                    return failed(inputs, "Variable " + value + " not found");
                }
                value = source.getValue();
            }
            // Inputs are keyed by the dotted selector, e.g. ["node1", "count"] becomes
            // "node1.count".
            inputs.put(String.join(".", selector), value);
            Variable variable = (Variable) target;
            Object updated = apply(variable, item.getOperation(), value);
            // A null from apply means the operation does not apply. The type check then also
            // rejects a result such as a string written into a number variable by over-write.
            if (updated == null || !fits(variable.getValueType(), updated)) {
                return failed(inputs, "Operation " + item.getOperation() + " does not fit variable " + selector
                        + " of type " + variable.getValueType().getValue());
            }
            // The first selector element decides the scope. Rebuilding through VariableFactory
            // keeps the variable's id, name, description and type, so the pool and the saved
            // conversation state hold the same variable with only its value changed.
            if (VariableNodeIdConstants.CONVERSATION_VARIABLE_NODE_ID.equals(selector.get(0))) {
                Map<String, Object> mapping = new HashMap<>();
                mapping.put("id", variable.getId());
                mapping.put("name", variable.getName());
                mapping.put("description", variable.getDescription());
                mapping.put("value_type", variable.getValueType().getValue());
                mapping.put("value", updated);
                Variable conversationVariable = VariableFactory.buildConversationVariableFromMapping(mapping);
                variablePool.add(selector, conversationVariable);
                ConversationVariableHelper.save(graphRunContext.getRunContext().getConversationId(), conversationVariable,
                        graphRunContext.getRunContext());
            } else {
                // Variables of other scopes get the bare updated value under the same selector.
                variablePool.add(selector, updated);
            }
        }
        return NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.SUCCEEDED, inputs, null);
    }

    /**
     * The variable's new value, or null when the operation does not apply to it.
     */
    private static Object apply(Variable variable, String operation, Object value) {
        Object current = variable.getValue();
        // Lists are copied before they change, so append, extend and the remove operations never
        // alter the list the current variable still holds.
        List<Object> list = current instanceof List ? new ArrayList<>((List<Object>) current) : null;
        switch (operation) {
            case "over-write":
            case "set":
                return value;
            case "clear":
                if (list != null) {
                    return new ArrayList<>();
                }
                // clear resets to the empty value of the current kind; a current value that is
                // Boolean or null gives null, so the item fails.
                return current instanceof String ? "" : current instanceof Number ? (Object) 0
                        : current instanceof Map ? new HashMap<>() : null;
            case "append":
                if (list == null) {
                    return null;
                }
                list.add(value);
                return list;
            case "extend":
                if (list == null || !(value instanceof List)) {
                    return null;
                }
                list.addAll((List<Object>) value);
                return list;
            case "remove-first":
            case "remove-last":
                // Removing from an empty list returns the empty copy unchanged; on a non-list the
                // result is null and the item fails.
                if (list != null && !list.isEmpty()) {
                    list.remove("remove-first".equals(operation) ? 0 : list.size() - 1);
                }
                return list;
            case "+=":
            case "-=":
            case "*=":
            case "/=":
                if (!(current instanceof Number) || !(value instanceof Number)) {
                    return null;
                }
                // Arithmetic works on BigDecimal built from the string forms, e.g. 0.1 += 0.2
                // gives exactly 0.3. Division rounds to 16 significant digits, so 7 /= 2 stays 3.5
                // as a double while 6 /= 2 becomes the long 3.
                BigDecimal left = new BigDecimal(current.toString());
                BigDecimal right = new BigDecimal(value.toString());
                BigDecimal result = "+=".equals(operation) ? left.add(right) : "-=".equals(operation) ? left.subtract(right)
                        : "*=".equals(operation) ? left.multiply(right) : left.divide(right, MathContext.DECIMAL64);
                // 整数结果保持整数，例如 1 + 1 得 2 而不是 2.0
                return result.stripTrailingZeros().scale() <= 0 ? (Object) result.longValue() : (Object) result.doubleValue();
            default:
                return null;
        }
    }

    /**
     * Whether a value of this kind may stand in a variable of the type; an empty or mixed list
     * fits any array.
     */
    private static boolean fits(SegmentType type, Object value) {
        // The result is classified by building a segment from it. An exact type match always fits,
        // and two array types also fit when either side is ARRAY_ANY, e.g. an ARRAY_ANY value
        // written into a variable of a typed array.
        SegmentType valueType = VariableFactory.buildSegment(value).getValueType();
        boolean arrays = type.getValue().startsWith("array") && valueType.getValue().startsWith("array");
        return valueType == type || arrays && (valueType == SegmentType.ARRAY_ANY || type == SegmentType.ARRAY_ANY);
    }
}
