/*
 * Wraps a Float as a segment tagged with the NUMBER type.
 */
package kd.ai.chatbi.flowengine.variable.segment;

public final class FloatSegment extends Segment<Float> {

    public FloatSegment(Float value) {
        super(SegmentType.NUMBER, value);
    }
}
