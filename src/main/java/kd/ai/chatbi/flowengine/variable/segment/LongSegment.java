/*
 * Wraps a Long as a segment tagged with the NUMBER type.
 */
package kd.ai.chatbi.flowengine.variable.segment;

public final class LongSegment extends Segment<Long> {

    public LongSegment(Long value) {
        super(SegmentType.NUMBER, value);
    }

}
