/*
 * Number variable holding a Float, tagged NUMBER. VariableFactory picks it when a mapping or
 * segment carries a Float value.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.List;

import kd.ai.chatbi.flowengine.variable.segment.SegmentType;

/**
 * @description 数字类型-单精度
 */
public final class FloatVariable extends Variable<Float> {
    public FloatVariable(Float value, String name, String description, List<String> selector) {
        super(SegmentType.NUMBER, value, name, description, selector);
    }
}
