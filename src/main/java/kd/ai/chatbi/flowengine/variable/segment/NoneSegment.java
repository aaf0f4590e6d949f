/*
 * Every instance holds null tagged NONE; it has no state of its own.
 */
package kd.ai.chatbi.flowengine.variable.segment;

/**
 * Segment of a null value, tagged NONE.
 */
public final class NoneSegment extends Segment<Object> {
    public NoneSegment() {
        super(SegmentType.NONE, null);
    }
}
