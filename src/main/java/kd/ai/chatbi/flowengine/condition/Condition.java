/*
 * Binds one condition from JSON; ConditionProcessor uses the selector to fetch the pool variable
 * and compares its value by the operator and value held here.
 */
package kd.ai.chatbi.flowengine.condition;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One comparison of a pool variable with a value, e.g. {"variable_selector": ["start", "score"],
 * "comparison_operator": "≥", "value": "60"}.
 */
public class Condition {
    /**
     * Path handed to VariablePool.get; a path the pool lacks gives a null variable, which only
     * "null" and "not null" can match.
     */
    @JsonProperty("variable_selector")
    private List<String> variableSelector;
    @JsonProperty("comparison_operator")
    private String comparisonOperator;
    /**
     * Always text, even for numeric comparisons, where ConditionProcessor parses it as a
     * BigDecimal; null counts as an empty string.
     */
    private String value;

    public List<String> getVariableSelector() {
        return variableSelector;
    }

    public void setVariableSelector(List<String> variableSelector) {
        this.variableSelector = variableSelector;
    }

    public String getComparisonOperator() {
        return comparisonOperator;
    }

    public void setComparisonOperator(String comparisonOperator) {
        this.comparisonOperator = comparisonOperator;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
