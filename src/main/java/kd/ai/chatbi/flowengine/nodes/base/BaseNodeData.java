/*
 * Configuration fields shared by node data types, bound from a node's "data" map by Jackson in
 * fromData. Snake-case JSON keys map to the error strategy, default values and retry settings.
 * version defaults to "1" and the retry settings to a fresh RetryConfig when the config omits
 * them.
 */
package kd.ai.chatbi.flowengine.nodes.base;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseNodeData {
    private static Logger logger = LoggerFactory.getLogger(BaseNodeData.class);

    private String title;
    private String desc;
    @JsonProperty("error_strategy")
    private String errorStrategy;
    @JsonProperty("default_value")
    private List<DefaultValue> defaultValue;
    private String version = "1";
    @JsonProperty("retry_config")
    private RetryConfig retryConfig = new RetryConfig();

    // Getters and Setters
    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getErrorStrategy() {
        return errorStrategy;
    }

    public List<DefaultValue> getDefaultValue() {
        return defaultValue;
    }

    public String getVersion() {
        return version;
    }

    public RetryConfig getRetryConfig() {
        return retryConfig;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setErrorStrategy(String errorStrategy) {
        this.errorStrategy = errorStrategy;
    }

    public void setDefaultValue(List<DefaultValue> defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRetryConfig(RetryConfig retryConfig) {
        this.retryConfig = retryConfig;
    }

    /**
     * Returns a new empty map when no defaults are set. Collectors.toMap throws on two entries
     * with the same key or on a null value.
     */
    public Map<String, Object> getDefaultValueDict() {
        if (defaultValue == null) {
            return new HashMap();
        }
        return defaultValue.stream().collect(Collectors.toMap(DefaultValue::getKey, DefaultValue::getValue));
    }

    /**
     * Builds a fresh ObjectMapper on every call. clazz must be a concrete subclass, since this
     * class is abstract, and a null data map converts to null.
     */
    public static <T> T fromData(Map<String, Object> data, Class<T> clazz) {
        ObjectMapper mapper = new ObjectMapper();
        // Configure the ObjectMapper to ignore unknown properties
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // 添加一个 DeserializationProblemHandler 来跳过无法识别的字段
        mapper.addHandler(new DeserializationProblemHandler() {
            // An unknown key is skipped together with any nested object or array it holds, so a
            // property the target class lacks never aborts the conversion.
            @Override
            public boolean handleUnknownProperty(DeserializationContext ctxt, JsonParser p, JsonDeserializer<?> deserializer, Object beanOrClass, String propertyName) throws IOException {
                // 跳过当前字段
                p.skipChildren();
                return true; // 表示我们已经处理了这个属性
            }
        });

        // convertValue binds the map through Jackson's token buffer, so nested maps and lists
        // become typed fields such as the default value list and the retry config.
        return mapper.convertValue(data, clazz);
    }
}
