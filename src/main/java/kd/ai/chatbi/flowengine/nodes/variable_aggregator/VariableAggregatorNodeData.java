/*
 * Configuration for the aggregator: an ordered list of selectors, each a list of strings such as
 * [nodeId, key]. The list is empty by default, which gives a null output.
 */
package kd.ai.chatbi.flowengine.nodes.variable_aggregator;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;

/**
 * Variable Aggregator Node Data: variables, a list of selectors
 */
public class VariableAggregatorNodeData extends BaseNodeData {
    private List<List<String>> variables = new ArrayList<>();

    public List<List<String>> getVariables() {
        return variables;
    }

    public void setVariables(List<List<String>> variables) {
        this.variables = variables;
    }
}
