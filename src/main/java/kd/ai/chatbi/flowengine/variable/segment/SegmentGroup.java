/*
 * Combines a list of child segments into one GROUP segment whose renderings concatenate the
 * children's in list order.
 */
package kd.ai.chatbi.flowengine.variable.segment;

import java.util.List;
import java.util.stream.Collectors;

public class SegmentGroup extends Segment<List<Segment>> {

    public SegmentGroup(List<Segment> value) {
        super(SegmentType.GROUP, value);
    }

    @Override
    public String getText() {
        // Children are joined with no separator, e.g. string "a" then integer 1 gives "a1".
        return value.stream().map(Segment::getText).collect(Collectors.joining());
    }

    @Override
    public String getLog() {
        return value.stream().map(Segment::getLog).collect(Collectors.joining());
    }

    @Override
    public String getMarkdown() {
        return value.stream().map(Segment::getMarkdown).collect(Collectors.joining());
    }

    @Override
    public List<Object> toObject() {
        // Returns a new list holding each child's toObject result in order.
        return value.stream().map(Segment::toObject).collect(Collectors.toList());
    }

}
