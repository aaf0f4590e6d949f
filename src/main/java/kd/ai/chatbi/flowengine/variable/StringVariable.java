/*
 * Variable holding a single string, tagged STRING. VariableFactory builds it for "string" mappings
 * and for StringSegment.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.List;

import kd.ai.chatbi.flowengine.variable.segment.SegmentType;

/**
 * @description 字符串类型
 */
public final class StringVariable extends Variable<String> {
    public StringVariable(String value, String name, String description, List<String> selector) {
        super(SegmentType.STRING, value, name, description, selector);
    }
}
