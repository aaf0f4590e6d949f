/*
 * List variable whose elements are string-keyed maps, tagged ARRAY_OBJECT. VariableFactory builds
 * it for "array[object]" mappings and for ArrayObjectSegment.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.flowengine.variable.segment.SegmentType;

/**
 * @description 数组变量-对象类型
 */
public final class ArrayObjectVariable extends ArrayVariable<Map<String, Object>> {
    public ArrayObjectVariable(List<Map<String, Object>> value, String name, String description, List<String> selector) {
        super(SegmentType.ARRAY_OBJECT, value, name, description, selector);
    }
}
