/*
 * Configuration for the variable assigner, read by Jackson: an ordered list of items, each giving
 * a target selector, an operation, an input type and an operand value, which VariableAssignerNode
 * applies one after another.
 */
package kd.ai.chatbi.flowengine.nodes.variable_assignment;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;

/**
 * Variable Assigner Node Data: items, each an operation on one pool variable.
 */
public class VariableAssignerNodeData extends BaseNodeData {
    /**
     * Empty by default, so a node without items succeeds having changed nothing.
     */
    private List<Item> items = new ArrayList<>();

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * With input_type "variable" the value is a selector, with "constant" the value itself.
     * Operations: over-write, clear, set, append, extend, +=, -=, *=, /=, remove-first,
     * remove-last.
     */
    public static class Item {
        @JsonProperty("variable_selector")
        private List<String> variableSelector;
        /**
         * Defaults to constant when the config leaves out input_type; the node treats any value
         * other than "variable" as a constant.
         */
        @JsonProperty("input_type")
        private String inputType = "constant";
        private String operation;
        /**
         * A Number for the arithmetic operations and a List for extend; clear and the remove
         * operations ignore it.
         */
        private Object value;

        public List<String> getVariableSelector() {
            return variableSelector;
        }

        public void setVariableSelector(List<String> variableSelector) {
            this.variableSelector = variableSelector;
        }

        public String getInputType() {
            return inputType;
        }

        public void setInputType(String inputType) {
            this.inputType = inputType;
        }

        public String getOperation() {
            return operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
