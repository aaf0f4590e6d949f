/*
 * Number variable holding an Integer, tagged NUMBER. VariableFactory picks it when a mapping or
 * segment carries an Integer value.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.List;

import kd.ai.chatbi.flowengine.variable.segment.SegmentType;

/**
 * @description 数字类型-整数
 */
public final class IntegerVariable extends Variable<Integer> {
    public IntegerVariable(Integer value, String name, String description, List<String> selector) {
        super(SegmentType.NUMBER, value, name, description, selector);
    }
}
