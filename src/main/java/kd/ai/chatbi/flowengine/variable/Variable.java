/*
 * Pairs a Segment value with naming data and delegates text, log and markdown output to a segment
 * rebuilt from the current value on every call.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.chatbi.flowengine.variable.segment.ArrayAnySegment;
import kd.ai.chatbi.flowengine.variable.segment.ObjectSegment;
import kd.ai.chatbi.flowengine.variable.segment.Segment;
import kd.ai.chatbi.flowengine.variable.segment.SegmentType;

/**
 * @description 变量：带 id、名称、描述和选择器的 Segment
 * Written to JSON by Jackson with id, name, description, selector, valueType and value, which is
 * the mapping VariableFactory reads back. It renders as the segment of its value does: a list one
 * item per line, a map as pretty JSON.
 */
public abstract class Variable<T> extends Segment<T> {
    /**
     * A fresh random UUID per instance; setId overwrites it, so two instances share an id only
     * when one is set.
     */
    private String id = UUID.randomUUID().toString();
    private String name;
    private String description;
    private List<String> selector;

    public Variable(SegmentType valueType, T value, String name, String description, List<String> selector) {
        super(valueType, value);
        this.name = name;
        this.description = description;
        this.selector = selector;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getSelector() {
        return selector;
    }

    @Override
    public String getText() {
        return toSegment().getText();
    }

    @Override
    public String getLog() {
        return toSegment().getLog();
    }

    @Override
    public String getMarkdown() {
        return toSegment().getMarkdown();
    }

    /**
     * Chooses by the runtime class of value, not by valueType: any List goes to ArrayAnySegment
     * and any Map to ObjectSegment, even when valueType names a narrower array type.
     */
    private Segment<?> toSegment() {
        if (value instanceof List) {
            // Erased casts, so no element or key type is checked here.
            return new ArrayAnySegment((List<Object>) value);
        }
        if (value instanceof Map) {
            return new ObjectSegment((Map<String, Object>) value);
        }
        // Other values keep this variable's type and value in a plain Segment.
        return new Segment<>(valueType, value);
    }
}
