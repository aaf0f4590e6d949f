/*
 * Wraps a string list as an ARRAY_STRING segment whose text is a JSON array, e.g. ["a","b"],
 * written by one shared ObjectMapper.
 */
package kd.ai.chatbi.flowengine.variable.segment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public final class ArrayStringSegment extends ArraySegment<String> {
    private static final ObjectMapper mapper = new ObjectMapper();

    public ArrayStringSegment(List<String> value) {
        super(SegmentType.ARRAY_STRING, value);
    }

    @Override
    public String getText() {
        try {
            return mapper.writeValueAsString(getValue());
        } catch (JsonProcessingException e) {
            // A serialization failure yields an empty JSON array instead of the exception that the
            // base toJsonString would throw.
            return "[]";
        }
    }

}
