/*
 * A route chunk of type VAR whose selector BaseNode.generateAnswer uses to fetch a variable from
 * the pool and append its markdown.
 */
package kd.ai.chatbi.flowengine.nodes.answer;

import java.util.List;

public class VarGenerateRouteChunk extends GenerateRouteChunk{
    private List<String> valueSelector;

    public VarGenerateRouteChunk(List<String> valueSelector) {
        super(ChunkType.VAR);
        this.valueSelector = valueSelector;
    }

    public List<String> getValueSelector() {
        return valueSelector;
    }

    public void setValueSelector(List<String> valueSelector) {
        this.valueSelector = valueSelector;
    }
}
