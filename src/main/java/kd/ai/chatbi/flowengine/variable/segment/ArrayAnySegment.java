/*
 * Wraps a list of arbitrary objects as an ARRAY_ANY segment.
 */
package kd.ai.chatbi.flowengine.variable.segment;

import java.util.List;

public final class ArrayAnySegment extends ArraySegment<Object> {
    public ArrayAnySegment(List<Object> value) {
        super(SegmentType.ARRAY_ANY, value);
    }
}
