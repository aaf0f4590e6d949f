package kd.ai.chatbi.flowengine.conversation;

import java.util.List;
import java.util.Map;

/**
 * 会话存储接口
 * 支持会话隔离，只需要查询变量信息和更新变量信息
 */
public interface ConversationStorage {

    /**
     * 查询会话下的变量JSON集合
     *
     * @param conversationId 会话ID
     * @param context        用户上下文
     * @return 变量JSON字符串集合
     */
    List<String> queryVariableJsons(String conversationId, Map<String, Object> context);

    /**
     * 更新会话下的变量JSON
     *
     * @param conversationId 会话ID
     * @param variableId     变量ID
     * @param json           变量JSON字符串
     * @param context        用户上下文
     */
    void updateVariableJson(String conversationId, String variableId, String json, Map<String, Object> context);
}
