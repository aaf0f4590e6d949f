/*
 * Wraps a list of numbers as an ARRAY_NUMBER segment.
 */
package kd.ai.chatbi.flowengine.variable.segment;

import java.util.List;

public final class ArrayNumberSegment extends ArraySegment<Number> {
    public ArrayNumberSegment(List<Number> value) {
        super(SegmentType.ARRAY_NUMBER, value);
    }
}
