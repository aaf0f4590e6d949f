/*
 * Tags for segment values; the only state is the string Jackson writes in place of the constant
 * name.
 */
package kd.ai.chatbi.flowengine.variable.segment;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Value types of segments, written to JSON as their strings, which are the value types
 * VariableFactory reads.
 */
public enum SegmentType {
    STRING("string"),
    NUMBER("number"),
    OBJECT("object"),
    ARRAY_STRING("array[string]"),
    ARRAY_NUMBER("array[number]"),
    ARRAY_OBJECT("array[object]"),
    ARRAY_ANY("array[any]"),
    NONE("none"),
    GROUP("group");

    private final String value;

    SegmentType(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
