/*
 * Evaluates each condition by fetching its variable from the pool, choosing a rule set by the
 * runtime type of the variable's value (string, list or number), and applying the operator against
 * the condition's text value. The per-condition booleans are kept in order and combined into one
 * ConditionResult.
 */
package kd.ai.chatbi.flowengine.condition;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.flowengine.variable.VariablePool;
import kd.ai.chatbi.flowengine.variable.segment.Segment;

/**
 * Checks conditions against the variable pool. A variable the pool lacks is null; an operator
 * that does not fit the variable's type, or a number value that does not parse, is false.
 */
public class ConditionProcessor {

    /**
     * "or" holds when any condition holds; any other operator needs all of them.
     */
    public ConditionResult processConditions(VariablePool variablePool, List<Condition> conditions, String logicalOperator) {
        // Every condition is evaluated, with no short-circuit, so the result list always has one
        // entry per condition.
        List<Boolean> results = conditions.stream()
                .map(condition -> evaluate(variablePool.get(condition.getVariableSelector()), condition))
                .collect(Collectors.toList());
        // With no conditions, "or" yields false and any other operator yields true, since the list
        // holds neither true nor false.
        boolean finalResult = "or".equals(logicalOperator) ? results.contains(true) : !results.contains(false);
        return new ConditionResult(results, finalResult);
    }

    private boolean evaluate(Segment segment, Condition condition) {
        Object actual = segment == null ? null : segment.getValue();
        String operator = condition.getComparisonOperator();
        // A missing value becomes "", so for example "contains" with no value is true for any
        // string.
        String expected = condition.getValue() == null ? "" : condition.getValue();
        // Checked before the type dispatch, so these two operators work for any value type,
        // including maps and booleans.
        if ("null".equals(operator) || "not null".equals(operator)) {
            return (actual == null) == "null".equals(operator);
        }
        if (actual instanceof String) {
            String text = (String) actual;
            switch (operator) {
                case "contains":
                    return text.contains(expected);
                case "not contains":
                    return !text.contains(expected);
                case "start with":
                    return text.startsWith(expected);
                case "end with":
                    return text.endsWith(expected);
                case "is":
                    return text.equals(expected);
                case "is not":
                    return !text.equals(expected);
                case "empty":
                    return text.isEmpty();
                case "not empty":
                    return !text.isEmpty();
                default:
                    return false;
            }
        }
        if (actual instanceof List) {
            List<?> list = (List<?>) actual;
            // Items match by their string form, so [1, 2] "contains" "2" is true.
            boolean contains = list.stream().anyMatch(item -> expected.equals(String.valueOf(item)));
            switch (operator) {
                case "contains":
                    return contains;
                case "not contains":
                    return !contains;
                case "empty":
                    return list.isEmpty();
                case "not empty":
                    return !list.isEmpty();
                default:
                    return false;
            }
        }
        if (actual instanceof Number) {
            int comparison;
            try {
                // BigDecimal comparison ignores scale: a value of 60.0 with "≥" and "60" compares
                // to 0 and is true; a value text like "abc" throws NumberFormatException and the
                // condition is false.
                comparison = new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.trim()));
            } catch (NumberFormatException e) {
                return false;
            }
            switch (operator) {
                case "=":
                    return comparison == 0;
                case "≠":
                    return comparison != 0;
                case ">":
                    return comparison > 0;
                case "<":
                    return comparison < 0;
                case "≥":
                    return comparison >= 0;
                case "≤":
                    return comparison <= 0;
                default:
                    return false;
            }
        }
        // Any other value type, such as a map or a boolean, is false for every operator apart from
        // the null checks above.
        return false;
    }
}
