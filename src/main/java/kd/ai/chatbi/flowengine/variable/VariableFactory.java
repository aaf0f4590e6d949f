/*
 * Turns loosely typed input into typed variables and segments. The two mapping builders read a
 * JSON-style map with name, value type, value and optional description and id. Each puts a fixed
 * node id in front of the name to form a two-element selector, picks a concrete Variable subclass
 * by the value type and rejects values over a size limit. buildSegment infers a segment from a
 * plain Java value and recurses into list elements to choose an array kind. segmentToVariable maps
 * a segment back to its variable class through a class-to-class table and fills in defaults for
 * name, id and description.
 */
package kd.ai.chatbi.flowengine.variable;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.chatbi.flowengine.exception.FlowEngineException;
import kd.ai.chatbi.flowengine.variable.segment.ArrayAnySegment;
import kd.ai.chatbi.flowengine.variable.segment.ArrayNumberSegment;
import kd.ai.chatbi.flowengine.variable.segment.ArrayObjectSegment;
import kd.ai.chatbi.flowengine.variable.segment.ArrayStringSegment;
import kd.ai.chatbi.flowengine.variable.segment.BigDecimalSegment;
import kd.ai.chatbi.flowengine.variable.segment.BigDecimalVariable;
import kd.ai.chatbi.flowengine.variable.segment.DoubleSegment;
import kd.ai.chatbi.flowengine.variable.segment.FloatSegment;
import kd.ai.chatbi.flowengine.variable.segment.IntegerSegment;
import kd.ai.chatbi.flowengine.variable.segment.LongSegment;
import kd.ai.chatbi.flowengine.variable.segment.NoneSegment;
import kd.ai.chatbi.flowengine.variable.segment.ObjectSegment;
import kd.ai.chatbi.flowengine.variable.segment.Segment;
import kd.ai.chatbi.flowengine.variable.segment.SegmentType;
import kd.ai.chatbi.flowengine.variable.segment.StringSegment;

/**
 * @description 变量工厂
 */
public class VariableFactory {
    /**
     * First selector element for conversation variables; for example, a variable named city is
     * addressed as [conversation, city].
     */
    private static final String CONVERSATION_VARIABLE_NODE_ID = VariableNodeIdConstants.CONVERSATION_VARIABLE_NODE_ID;
    /**
     * First selector element for environment variables; a variable named x is addressed as
     * [env, x].
     */
    private static final String ENVIRONMENT_VARIABLE_NODE_ID = VariableNodeIdConstants.ENVIRONMENT_VARIABLE_NODE_ID;

    /**
     * Upper bound compared against each built variable's getSize(), equal to 1024 × 1024; a larger
     * value is rejected with VariableError.
     */
    private static final long MAX_VARIABLE_SIZE = 1048576L; // 1 MB

    /**
     * 创建对话变量
     * @param mapping JSON
     * @return Variable
     * @throws VariableError
     */
    public static Variable buildConversationVariableFromMapping(Map<String, Object> mapping) throws VariableError {
        // Only the key's presence is checked, so a name key mapped to null passes and puts null
        // into the selector.
        if (!mapping.containsKey("name")) {
            throw new VariableError("missing name");
        }
        // The selector is a fixed-size two-element list; for example, the name "topic" gives
        // ["conversation", "topic"].
        List<String> selector = Arrays.asList(CONVERSATION_VARIABLE_NODE_ID, (String) mapping.get("name"));
        return buildVariableFromMapping(mapping, selector);
    }

    /**
     * 创建环境变量
     * @param mapping JSON
     * @return Variable
     * @throws VariableError
     */
    public static Variable buildEnvironmentVariableFromMapping(Map<String, Object> mapping) throws VariableError {
        // Same presence-only name check as for conversation variables; the selector starts with
        // "env" instead.
        if (!mapping.containsKey("name")) {
            throw new VariableError("missing name");
        }
        List<String> selector = Arrays.asList(ENVIRONMENT_VARIABLE_NODE_ID, (String) mapping.get("name"));
        return buildVariableFromMapping(mapping, selector);
    }

    /**
     * Validates the keys, picks the class by value type, then enforces the size limit. Both
     * value_type and valueType spellings are accepted. The mapping's id, when given, is kept, so a
     * variable read back and saved again replaces its stored entry.
     */
    private static Variable buildVariableFromMapping(Map<String, Object> mapping, List<String> selector) throws VariableError {
        // Type and value keys are both required before any conversion is attempted; a present
        // value key mapped to null still passes this check.
        if (!mapping.containsKey("valueType") && !mapping.containsKey("value_type")) {
            throw new VariableError("missing value type");
        }
        if (!mapping.containsKey("value")) {
            throw new VariableError("missing value");
        }
        // When both spellings are present, value_type wins; for example, {value_type: "string",
        // valueType: "number"} is treated as a string.
        String valueType = mapping.containsKey("value_type") ? (String) mapping.get("value_type") : (String) mapping.get("valueType");
        Object value = mapping.get("value");
        Variable variable;
        // Matching is exact and case-sensitive, so "String" or "array[ number ]" falls through to
        // the unsupported-type error.
        switch (valueType) {
            case "string":
                // The description defaults to the empty string only when its key is absent; a
                // description key mapped to null yields null.
                variable = new StringVariable(
                    (String) value,
                    (String) mapping.get("name"),
                    (String) mapping.getOrDefault("description", ""),
                    selector
                );
                break;
            case "number":
                // Integer, Long, Float and Double are accepted; JSON read back by Jackson gives
                // Double for 3.5. BigDecimal values are rejected with VariableError.
                if (value instanceof Integer) {
                    // The boxed type is checked in the order Integer, Float, Long, Double; a value
                    // has only one boxed type, so the order does not change the result.
                    variable = new IntegerVariable(
                        (Integer) value,
                        (String) mapping.get("name"),
                        (String) mapping.getOrDefault("description", ""),
                        selector
                    );
                } else if (value instanceof Float) {
                    variable = new FloatVariable(
                        (Float) value,
                        (String) mapping.get("name"),
                        (String) mapping.getOrDefault("description", ""),
                        selector
                    );
                } else if (value instanceof Long) {
                    // Jackson produces Long for whole numbers that do not fit in an int; for
                    // example, 3000000000 becomes a LongVariable.
                    variable = new LongVariable(
                        (Long) value,
                        (String) mapping.get("name"),
                        (String) mapping.getOrDefault("description", ""),
                        selector
                    );
                } else if (value instanceof Double) {
                    variable = new DoubleVariable(
                        (Double) value,
                        (String) mapping.get("name"),
                        (String) mapping.getOrDefault("description", ""),
                        selector
                    );
                } else {
                    throw new VariableError("invalid number value " + value);
                }
                break;
            case "object":
                // Only a Map is accepted; JSON object text held as a String, such as "{}", is
                // rejected here.
                if (value instanceof Map) {
                    variable = new ObjectVariable(
                        (Map<String, Object>) value,
                        (String) mapping.get("name"),
                        (String) mapping.getOrDefault("description", ""),
                        selector
                    );
                } else {
                    throw new VariableError("invalid object value " + value);
                }
                break;
            case "array[string]":
                // Only the List type is checked for the three array kinds; the element types are
                // not inspected before the cast.
                if (value instanceof List) {
                    variable = new ArrayStringVariable(
                        (List<String>) value,
                        (String) mapping.get("name"),
                        (String) mapping.getOrDefault("description", ""),
                        selector
                    );
                } else {
                    throw new VariableError("invalid array value " + value);
                }
                break;
            case "array[number]":
                if (value instanceof List) {
                    variable = new ArrayNumberVariable(
                        (List<Number>) value,
                        (String) mapping.get("name"),
                        (String) mapping.getOrDefault("description", ""),
                        selector
                    );
                } else {
                    throw new VariableError("invalid array value " + value);
                }
                break;
            case "array[object]":
                if (value instanceof List) {
                    variable = new ArrayObjectVariable(
                        (List<Map<String, Object>>) value,
                        (String) mapping.get("name"),
                        (String) mapping.getOrDefault("description", ""),
                        selector
                    );
                } else {
                    throw new VariableError("invalid array value " + value);
                }
                break;
            default:
                // Also reached for value types that buildSegment knows but this switch does not,
                // such as "array[any]" or a boolean type name.
                throw new VariableError("not supported value type " + valueType);
        }
        // The limit applies after construction, so an oversized value is fully wrapped before it
        // is refused; the size comes from the variable's own getSize().
        if (variable.getSize() > MAX_VARIABLE_SIZE) {
            throw new VariableError("variable size " + variable.getSize() + " exceeds limit " + MAX_VARIABLE_SIZE);
        }
        // Without an id in the mapping, the variable keeps the id its constructor assigned.
        if (mapping.get("id") != null) {
            variable.setId((String) mapping.get("id"));
        }
        return variable;
    }

    /**
     * 将Java类型转化为对应的 Segment
     * @param value Java 对象
     * @return Segment
     * @throws VariableError
     */
    public static Segment buildSegment(Object value) throws VariableError {
        // null becomes a NoneSegment rather than an error, so lists of nulls can still be
        // classified.
        if (value == null) {
            return new NoneSegment();
        }
        // Classes are tested one at a time, and the first match decides the segment kind.
        if (value instanceof String) {
            return new StringSegment((String) value);
        } else if (value instanceof Integer) {
            return new IntegerSegment((Integer) value);
        } else if (value instanceof Long) {
            return new LongSegment((Long) value);
        } else if (value instanceof Float) {
            return new FloatSegment((Float) value);
        } else if (value instanceof Double) {
            return new DoubleSegment((Double) value);
        } else if (value instanceof BigDecimal) {
            return new BigDecimalSegment((BigDecimal) value);
        } else if (value instanceof Map) {
            return new ObjectSegment((Map<String, Object>) value);
        } else if (value instanceof Boolean) {
            // Booleans are stored as numbers; true becomes IntegerSegment(1) and false becomes
            // IntegerSegment(0).
            return new IntegerSegment(((boolean) value) ? 1 : 0);
        } else if (value instanceof List) {
            // 按元素类型推断数组类型，元素类型不一致时按任意类型数组处理
            List<Object> list = (List<Object>) value;
            // An empty list has no elements to infer from, so it is treated as an array of any
            // type.
            if (list.isEmpty()) {
                return new ArrayAnySegment(list);
            }
            // Each element is converted recursively only to read its value type; those element
            // segments are discarded. An unsupported element throws VariableError from inside the
            // stream, which compiles only because VariableError is unchecked.
            Set<SegmentType> types = list.stream()
                .map(VariableFactory::buildSegment)
                .map(Segment::getValueType)
                .collect(Collectors.toSet());
            // Mixed element types give an array of any type; for example, ["a", 1] yields two
            // distinct value types and so an ArrayAnySegment.
            if (types.size() != 1) {
                return new ArrayAnySegment(list);
            }
            // A set of size one holds the common type of every element; for example, ["a", "b"]
            // gives STRING and so an ArrayStringSegment.
            SegmentType type = types.iterator().next();
            switch (type) {
                case STRING:
                    return new ArrayStringSegment((List<String>) value);
                case NUMBER:
                    return new ArrayNumberSegment((List<Number>) value);
                case OBJECT:
                    return new ArrayObjectSegment((List<Map<String, Object>>) value);
                // Every element was null; for example, [null, null] becomes an ArrayAnySegment.
                case NONE:
                    return new ArrayAnySegment(list);
                default:
                    // Reached when all elements share a value type other than STRING, NUMBER,
                    // OBJECT or NONE.
                    throw new VariableError("not supported value " + value);
            }
        }
        // Any other class, such as a Set or a Java array, is rejected.
        throw new VariableError("not supported value " + value);
    }

    /**
     * Builds the concrete variable that matches a segment's exact class and copies the segment's
     * value into it. Missing name, id and description are filled from the selector, a fresh UUID
     * and the empty string.
     */
    public static Variable segmentToVariable(
        Segment segment,
        List<String> selector,
        String id,
        String name,
        String description
    ) throws FlowEngineException {
        // A segment that is already a Variable is returned unchanged, and the given selector, id,
        // name and description are ignored.
        if (segment instanceof Variable) {
            return (Variable) segment;
        }
        // With no name given, the last selector element is used; for example, ["node1", "output"]
        // gives "output". This requires a non-empty selector.
        String varName = (name != null) ? name : selector.get(selector.size() - 1);
        String varId = (id != null) ? id : UUID.randomUUID().toString();
        String varDescription = (description != null) ? description : "";
        // Lookup uses the exact runtime class, so a subclass of a listed segment type is not found
        // and is rejected.
        Class<? extends Variable> variableClass = SEGMENT_TO_VARIABLE_MAP.get(segment.getClass());
        if (variableClass == null) {
            throw new FlowEngineException("not supported segment type " + segment.getClass());
        }

        Variable variable;
        try {
            // This chain must stay in step with SEGMENT_TO_VARIABLE_MAP; a class added to the map
            // without a branch here reaches the final else and throws.
            if (variableClass == StringVariable.class) {
                variable = new StringVariable((String) segment.getValue(), varName, varDescription, selector);
            } else if (variableClass == IntegerVariable.class) {
                variable = new IntegerVariable((Integer) segment.getValue(), varName, varDescription, selector);
            } else if (variableClass == LongVariable.class) {
                variable = new LongVariable((Long) segment.getValue(), varName, varDescription, selector);
            } else if (variableClass == DoubleVariable.class) {
                variable = new DoubleVariable((Double) segment.getValue(), varName, varDescription, selector);
            } else if (variableClass == FloatVariable.class) {
                variable = new FloatVariable((Float) segment.getValue(), varName, varDescription, selector);
            } else if (variableClass == ObjectVariable.class) {
                variable = new ObjectVariable((Map<String, Object>) segment.getValue(), varName, varDescription, selector);
            } else if (variableClass == ArrayStringVariable.class) {
                variable = new ArrayStringVariable((List<String>) segment.getValue(), varName, varDescription, selector);
            } else if (variableClass == ArrayNumberVariable.class) {
                variable = new ArrayNumberVariable((List<Number>) segment.getValue(), varName, varDescription, selector);
            } else if (variableClass == ArrayObjectVariable.class) {
                variable = new ArrayObjectVariable((List<Map<String, Object>>) segment.getValue(), varName, varDescription, selector);
            } else if (variableClass == ArrayAnyVariable.class) {
                variable = new ArrayAnyVariable((List<Object>) segment.getValue(), varName, varDescription, selector);
            } else if (variableClass == NoneVariable.class) {
                // NoneVariable takes no value argument, so the segment's value is not read.
                variable = new NoneVariable(varName, varDescription, selector);
            } else if (variableClass == BigDecimalVariable.class) {
                variable = new BigDecimalVariable((BigDecimal) segment.getValue(), varName, varDescription, selector);
            } else {
                throw new FlowEngineException("not supported segment type " + segment.getClass());
            }
            // The id is set after construction and replaces whatever id the constructor assigned.
            variable.setId(varId);
            return variable;
        } catch (ClassCastException e) {
            throw new FlowEngineException("type mismatch for segment " + segment.getClass());
        }
    }

    /**
     * Static table from each supported segment class to its variable class, filled by an anonymous
     * HashMap subclass. It sits after the method in the source but is initialized when the class
     * loads, before any method can run.
     */
    private static final Map<Class<? extends Segment>, Class<? extends Variable>> SEGMENT_TO_VARIABLE_MAP = new HashMap<Class<? extends Segment>, Class<? extends Variable>>() {
        {
            put(StringSegment.class, StringVariable.class);
            put(IntegerSegment.class, IntegerVariable.class);
            put(LongSegment.class, LongVariable.class);
            put(FloatSegment.class, FloatVariable.class);
            put(DoubleSegment.class, DoubleVariable.class);
            put(ObjectSegment.class, ObjectVariable.class);
            put(ArrayStringSegment.class, ArrayStringVariable.class);
            put(ArrayNumberSegment.class, ArrayNumberVariable.class);
            put(ArrayObjectSegment.class, ArrayObjectVariable.class);
            put(ArrayAnySegment.class, ArrayAnyVariable.class);
            put(NoneSegment.class, NoneVariable.class);
            put(BigDecimalSegment.class, BigDecimalVariable.class);
        }
    };
}
