/*
 * Holds a value tagged with a SegmentType and renders it as text, log and markdown strings that
 * subclasses override per kind of value. Jackson reads and writes only the valueType and value
 * properties, while the rendering getters are marked ignored so they do not appear as JSON fields.
 * The base text turns Map and List values into JSON and anything else into String.valueOf. Cloning
 * shares simple values in a new Segment and deep-copies the others through a JSON round trip.
 */
package kd.ai.chatbi.flowengine.variable.segment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Segment<T> implements Cloneable, Serializable {
    private static final long serialVersionUID = 34244987634328473L;
    @JsonProperty("valueType")
    protected SegmentType valueType;
    @JsonProperty("value")
    protected T value;

    /**
     * Leaves both fields null; the shown two-argument constructor carries no Jackson annotation,
     * so the read in clone builds the copy through this one.
     */
    public Segment() {

    }

    public Segment(SegmentType valueType, T value) {
        this.valueType = valueType;
        this.value = value;
    }

    public SegmentType getValueType() {
        return valueType;
    }

    public T getValue() {
        return value;
    }

    @JsonIgnore
    public String getText() {
        // Maps and lists become JSON, e.g. a list of 1 and 2 gives [1,2], while a null value gives
        // the string "null".
        if ((value instanceof Map) || (value instanceof List)) {
            return toJsonString();
        }
        return String.valueOf(value);
    }

    public String toJsonString() {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(this.value);
        } catch (JsonProcessingException e) {
            // The checked Jackson exception is rethrown unchecked, so getText passes it on to its
            // caller.
            throw new RuntimeException(e);
        }
    }

    @JsonIgnore
    public String getLog() {
        return String.valueOf(value);
    }

    @JsonIgnore
    public String getMarkdown() {
        return String.valueOf(value);
    }

    @JsonIgnore
    public int getSize() {
        // A rough size: null counts 0, a string two per character, so "abc" gives 6, and every
        // other value, maps and lists included, counts 8.
        if (value == null) {
            return 0;
        } else if (value instanceof String) {
            return ((String) value).length() * 2;
        } else {
            return 8;
        }
    }

    public Object toObject() {
        return value;
    }

    /**
     * The cast is unchecked because T is erased, so a value of another type is stored as is and
     * surfaces as a ClassCastException only where a caller reads it as T.
     */
    public void setValue(Object updatedValue) {
        this.value = (T) updatedValue;
    }

    /**
     * 克隆段对象
     */
    @Override
    public Segment<T> clone() {
        try {
            // 对于基本类型和不可变类型，直接返回新实例
            if (isSimpleType()) {
                // The new Segment shares the same value reference rather than a copy of it.
                return new Segment<>(valueType, value);
            }

            // 对于复杂对象，使用Jackson深度克隆
            ObjectMapper objectMapper = new ObjectMapper();
            // The module lets java.time values inside the value serialize, and turning off the
            // empty-bean check writes property-less objects as {} instead of failing.
            objectMapper.registerModule(new JavaTimeModule());
            objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

            // Only the value type and value are written, so a subclass's fields (a Variable's id,
            // name...) don't stop the read.
            String json = objectMapper.writeValueAsString(new Segment<>(valueType, value));
            // The copy is a plain Segment whatever the runtime class; with T erased, Jackson
            // rebuilds the value with its default mapping, e.g. a map as a LinkedHashMap and a
            // list as an ArrayList.
            return objectMapper.readValue(json, new TypeReference<Segment<T>>() {});

        } catch (Exception e) {
            // Any failure in writing or reading is wrapped in one unchecked exception.
            throw new RuntimeException("Failed to clone Segment", e);
        }
    }

    /**
     * 判断是否为简单类型，可以直接复制
     */
    protected boolean isSimpleType() {
        // A null value counts as simple, so its clone copies just the type.
        if (value == null) {
            return true;
        }

        return value instanceof String ||
                value instanceof Number ||
                value instanceof Boolean ||
                value instanceof Character;
    }
}
