/*
 * Binds an end node's output list from JSON; each entry names an output and the pool path its
 * value comes from, and a missing key leaves an empty list, so no outputs.
 */
package kd.ai.chatbi.flowengine.nodes.end;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;
import kd.ai.chatbi.flowengine.variable.VariableSelector;

/**
 * End Node Data: outputs [{"variable": "x", "value_selector": ["node", "key"]}]
 */
public class EndNodeData extends BaseNodeData {
    private List<VariableSelector> outputs = new ArrayList<>();

    public List<VariableSelector> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<VariableSelector> outputs) {
        this.outputs = outputs;
    }
}
