/*
 * List variable tagged ARRAY_NUMBER. VariableFactory builds it for the "array[number]" value type
 * and for the ArrayNumberSegment class.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.List;

import kd.ai.chatbi.flowengine.variable.segment.SegmentType;

/**
 * @description 数组变量-数字类型
 */
public final class ArrayNumberVariable extends ArrayVariable<Number> {
    public ArrayNumberVariable(List<Number> value, String name, String description, List<String> selector) {
        super(SegmentType.ARRAY_NUMBER, value, name, description, selector);
    }
}
