package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Stand-in for the host platform's kd.bos.openapi.common.util.JsonUtil: it hands on to fastjson.
 */
public class JsonUtil {
    public static String toJsonString(Object object, SerializerFeature... features) {
        return JSON.toJSONString(object, features);
    }
}
