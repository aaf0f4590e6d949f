/*
 * Wraps a String as a STRING segment with the base renderings.
 */
package kd.ai.chatbi.flowengine.variable.segment;

public final class StringSegment extends Segment<String> {
    public StringSegment(String value) {
        super(SegmentType.STRING, value);
    }
}
