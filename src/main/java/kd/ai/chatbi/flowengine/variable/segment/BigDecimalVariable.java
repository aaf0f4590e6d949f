/*
 * Binds a BigDecimal value to a name, description and selector list, tagged with the NUMBER type,
 * through the Variable constructor.
 */
package kd.ai.chatbi.flowengine.variable.segment;

import java.math.BigDecimal;
import java.util.List;

import kd.ai.chatbi.flowengine.variable.Variable;

public final class BigDecimalVariable extends Variable<BigDecimal> {
    public BigDecimalVariable(BigDecimal value, String name, String description, List<String> selector) {
        super(SegmentType.NUMBER, value, name, description, selector);
    }
}
