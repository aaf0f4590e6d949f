/*
 * List variable tagged ARRAY_STRING. VariableFactory builds it for the "array[string]" value type
 * and for the ArrayStringSegment class.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.List;

import kd.ai.chatbi.flowengine.variable.segment.SegmentType;

/**
 * @description 数组变量-字符串类型
 */
public final class ArrayStringVariable extends ArrayVariable<String> {
    public ArrayStringVariable(List<String> value, String name, String description, List<String> selector) {
        super(SegmentType.ARRAY_STRING, value, name, description, selector);
    }
}
