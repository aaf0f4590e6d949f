/*
 * Shared base for the list-valued variables. Each subclass fixes its element type and passes a
 * matching SegmentType to the Variable constructor.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.List;

import kd.ai.chatbi.flowengine.variable.segment.SegmentType;

/**
 * @description 数组变量
 *
 */
public abstract class ArrayVariable<T> extends Variable<List<T>> {
    protected ArrayVariable(SegmentType valueType, List<T> value, String name, String description, List<String> selector) {
        super(valueType, value, name, description, selector);
    }
}
