/*
 * Wraps a list of string-keyed maps as an ARRAY_OBJECT segment, rendered through ArraySegment.
 */
package kd.ai.chatbi.flowengine.variable.segment;

import java.util.List;
import java.util.Map;

public final class ArrayObjectSegment extends ArraySegment<Map<String, Object>> {
    public ArrayObjectSegment(List<Map<String, Object>> value) {
        super(SegmentType.ARRAY_OBJECT, value);
    }

}
