/*
 * List variable tagged ARRAY_ANY. VariableFactory builds it from empty lists, lists of mixed
 * element types and lists of all nulls.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.List;

import kd.ai.chatbi.flowengine.variable.segment.SegmentType;

/**
 * @description 数组变量-任意类型
 */
public final class ArrayAnyVariable extends ArrayVariable<Object> {
    public ArrayAnyVariable(List<Object> value, String name, String description, List<String> selector) {
        super(SegmentType.ARRAY_ANY, value, name, description, selector);
    }
}
