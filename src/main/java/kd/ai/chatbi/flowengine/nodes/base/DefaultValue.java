/*
 * Binds one default output from JSON: key names the output, type is a type name string, and value
 * keeps whatever JSON value Jackson bound, such as a number, string, list or map.
 */
package kd.ai.chatbi.flowengine.nodes.base;

/**
 * One output of the default-value error strategy: {"key": "sum", "type": "number", "value": 0}.
 */
public class DefaultValue {
    private String key;
    private String type;
    private Object value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
