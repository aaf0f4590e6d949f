/*
 * Mutable pair of a name and a pool path, with a no-argument constructor and setters for Jackson
 * binding. VariablePool.getValues keys its result by variable and resolves valueSelector, so the
 * first two path elements pick node and name and any further ones walk into an object value.
 */
package kd.ai.chatbi.flowengine.variable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * @description 变量选择器：变量名与其在变量池中的路径
 * Parsers give the template key as variable, e.g. "#node1.text#" with value selector
 * [node1, text]; node data binds it from {"variable": ..., "value_selector": [...]}.
 */
public class VariableSelector {
    private String variable;
    @JsonProperty("value_selector")
    private List<String> valueSelector;

    public VariableSelector() {
    }

    public VariableSelector(String variable, List<String> valueSelector) {
        this.variable = variable;
        this.valueSelector = valueSelector;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public List<String> getValueSelector() {
        return valueSelector;
    }

    public void setValueSelector(List<String> valueSelector) {
        this.valueSelector = valueSelector;
    }
}
