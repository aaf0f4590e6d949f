/*
 * Keeps one process-wide map from the key providerId + "/" + toolName to a Tool, which any thread
 * may fill or read at once; ToolNode looks its tool up here each time it runs.
 */
package kd.ai.chatbi.flowengine.nodes.tool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 工具工厂类，按提供方ID和工具名注册和获取工具
 */
public class ToolFactory {

    private static final Map<String, Tool> TOOL_MAP = new ConcurrentHashMap<>();

    /**
     * 注册工具，替换同名的已注册工具
     */
    public static void registerTool(String providerId, String toolName, Tool tool) {
        TOOL_MAP.put(providerId + "/" + toolName, tool);
    }

    /**
     * 获取工具，未注册时返回 null
     */
    public static Tool getTool(String providerId, String toolName) {
        return TOOL_MAP.get(providerId + "/" + toolName);
    }
}
