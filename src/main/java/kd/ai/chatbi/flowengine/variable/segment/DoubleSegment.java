/*
 * Wraps a Double as a segment tagged with the NUMBER type.
 */
package kd.ai.chatbi.flowengine.variable.segment;

public final class DoubleSegment extends Segment<Double> {
    public DoubleSegment(Double value) {
        super(SegmentType.NUMBER, value);
    }
}
