/*
 * Wraps a BigDecimal as a segment tagged with the NUMBER type.
 */
package kd.ai.chatbi.flowengine.variable.segment;

import java.math.BigDecimal;

public final class BigDecimalSegment extends Segment<BigDecimal> {

    public BigDecimalSegment(BigDecimal value) {
        super(SegmentType.NUMBER, value);
    }

}
