/*
 * Variable holding a map with string keys, tagged OBJECT. VariableFactory builds it for "object"
 * mappings and for ObjectSegment.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.flowengine.variable.segment.SegmentType;

/**
 * @description 对象类型
 */
public final class ObjectVariable extends Variable<Map<String, Object>> {
    public ObjectVariable(Map<String, Object> value, String name, String description, List<String> selector) {
        super(SegmentType.OBJECT, value, name, description, selector);
    }
}
