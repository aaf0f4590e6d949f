/*
 * Binds a code node's JSON config: language tag, source text, the input selectors whose values
 * become main's argument, and the output declarations CodeNode checks main's return against.
 */
package kd.ai.chatbi.flowengine.nodes.code;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;
import kd.ai.chatbi.flowengine.variable.VariableSelector;

/**
 * Code Node Data: the code, its inputs by variable name, and its declared outputs
 * {"sum": {"type": "number"}}.
 */
public class CodeNodeData extends BaseNodeData {
    /**
     * Anything but "javascript" makes the node fail before any code runs.
     */
    @JsonProperty("code_language")
    private String codeLanguage;
    private String code;
    /**
     * Defaults to empty, so when the key is absent main gets an empty object.
     */
    private List<VariableSelector> variables = new ArrayList<>();
    /**
     * Insertion-ordered, and Jackson binds a Map as a LinkedHashMap by default, so outputs are
     * checked in the order they appear in the config.
     */
    private Map<String, Output> outputs = new LinkedHashMap<>();

    public String getCodeLanguage() {
        return codeLanguage;
    }

    public void setCodeLanguage(String codeLanguage) {
        this.codeLanguage = codeLanguage;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<VariableSelector> getVariables() {
        return variables;
    }

    public void setVariables(List<VariableSelector> variables) {
        this.variables = variables;
    }

    public Map<String, Output> getOutputs() {
        return outputs;
    }

    public void setOutputs(Map<String, Output> outputs) {
        this.outputs = outputs;
    }

    /**
     * Type of one output: string, number, object, array[string], array[number] or array[object].
     */
    public static class Output {
        /**
         * Matched exactly against CodeNode's type names; any other string fails that output.
         */
        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
