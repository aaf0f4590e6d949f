/*
 * Number variable holding a Long, tagged NUMBER. VariableFactory picks it for Long mapping values
 * and LongSegment.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.List;

import kd.ai.chatbi.flowengine.variable.segment.SegmentType;

public final class LongVariable extends Variable<Long> {
    public LongVariable(Long value, String name, String description, List<String> selector) {
        super(SegmentType.NUMBER, value, name, description, selector);
    }
}
