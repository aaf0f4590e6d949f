/*
 * Number variable holding a Double, tagged NUMBER. VariableFactory picks it when a mapping or
 * segment carries a Double value.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.List;

import kd.ai.chatbi.flowengine.variable.segment.SegmentType;

/**
 * @description 数字类型-双精度
 */
public final class DoubleVariable extends Variable<Double> {
    public DoubleVariable(Double value, String name, String description, List<String> selector) {
        super(SegmentType.NUMBER, value, name, description, selector);
    }
}
