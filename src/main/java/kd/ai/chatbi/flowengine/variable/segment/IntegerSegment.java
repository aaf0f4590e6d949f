/*
 * Wraps an Integer as a segment tagged with the NUMBER type.
 */
package kd.ai.chatbi.flowengine.variable.segment;

public final class IntegerSegment extends Segment<Integer> {

    public IntegerSegment(Integer value) {
        super(SegmentType.NUMBER, value);
    }

}
