/*
 * Base for list-valued segments, whose markdown puts each item's String.valueOf on a line of its
 * own.
 */
package kd.ai.chatbi.flowengine.variable.segment;

import java.util.List;

public abstract class ArraySegment<T> extends Segment<List<T>> {
    public ArraySegment(SegmentType valueType, List<T> value) {
        super(valueType, value);
    }

    @Override
    public String getMarkdown() {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (T item : getValue()) {
            // A newline goes before every item but the first, so [1, 2] gives 1, a newline, then
            // 2, and an empty list gives an empty string.
            if (count++ > 0) {
                sb.append("\n");
            }
            sb.append(String.valueOf(item));
        }
        return sb.toString();
    }
}
