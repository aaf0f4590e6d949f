/*
 * Wraps a string-keyed map as an OBJECT segment and renders it as JSON through one shared
 * ObjectMapper, with compact text and pretty-printed log and markdown.
 */
package kd.ai.chatbi.flowengine.variable.segment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public final class ObjectSegment extends Segment<Map<String, Object>> {
    private static final ObjectMapper mapper = new ObjectMapper();

    public ObjectSegment(Map<String, Object> value) {
        super(SegmentType.OBJECT, value);
    }

    @Override
    public String getText() {
        try {
            return mapper.writeValueAsString(getValue());
        } catch (JsonProcessingException e) {
            // On a serialization failure the text falls back to an empty JSON object instead of
            // throwing as the base toJsonString does.
            return "{}";
        }
    }

    @Override
    public String getLog() {
        try {
            // The log is the same JSON pretty-printed over several indented lines, and markdown
            // returns exactly this string.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(getValue());
        } catch (JsonProcessingException e) {
            return "{}";
        }
    }

    @Override
    public String getMarkdown() {
        return getLog();
    }
}
