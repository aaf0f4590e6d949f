/*
 * Keeps variable JSON strings in memory, in one concurrent map per conversation id, so each
 * conversation's variables stay separate.
 */
package kd.ai.chatbi.flowengine.conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 内存会话存储实现，按会话隔离变量
 */
public class InMemoryConversationStorage implements ConversationStorage {

    /**
     * 会话存储结构：conversationId -> (variableId -> variableJson)
     */
    private final ConcurrentMap<String, ConcurrentMap<String, String>> storage = new ConcurrentHashMap<>();

    @Override
    public List<String> queryVariableJsons(String conversationId, Map<String, Object> context) {
        if (conversationId == null) {
            return Collections.emptyList();
        }

        ConcurrentMap<String, String> variables = storage.get(conversationId);
        // Returns a copy, so later updates leave an already returned list unchanged; an unknown
        // conversation yields an empty list.
        return variables != null ? new ArrayList<>(variables.values()) : Collections.emptyList();
    }

    @Override
    public void updateVariableJson(String conversationId, String variableId, String json, Map<String, Object> context) {
        // Null ids or null JSON are ignored, and a repeated variableId replaces the earlier JSON.
        if (conversationId == null || variableId == null || json == null) {
            return;
        }

        storage.computeIfAbsent(conversationId, k -> new ConcurrentHashMap<>())
                .put(variableId, json);
    }

    /**
     * 清除所有会话数据
     */
    public void clear() {
        storage.clear();
    }

    /**
     * 获取指定会话的所有变量
     */
    public Map<String, String> getVariables(String conversationId) {
        // For a known conversation this returns the live map, but for an unknown one it returns a
        // new empty map that is not stored.
        return storage.getOrDefault(conversationId, new ConcurrentHashMap<>());
    }
}
