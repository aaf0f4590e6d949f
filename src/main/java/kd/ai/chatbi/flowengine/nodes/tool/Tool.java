package kd.ai.chatbi.flowengine.nodes.tool;

import java.util.Map;

/**
 * 工具接口：由调用方实现并通过 ToolFactory 注册
 */
public interface Tool {
    /**
     * @param parameters the tool node's parameters, resolved, by name
     * @return the result; the node outputs a map or list as JSON text, and a map also as json
     */
    Object invoke(Map<String, Object> parameters) throws Exception;
}
