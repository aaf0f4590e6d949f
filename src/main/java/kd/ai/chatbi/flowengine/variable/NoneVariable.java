/*
 * A Variable whose value is always null and whose type is NONE; only name, description and
 * selector differ.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.List;

import kd.ai.chatbi.flowengine.variable.segment.SegmentType;

/**
 * @description 空变量，值为 null
 */
public final class NoneVariable extends Variable<Object> {
    public NoneVariable(String name, String description, List<String> selector) {
        super(SegmentType.NONE, null, name, description, selector);
    }
}
