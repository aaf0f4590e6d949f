/*
 * Loads and stores a conversation's variables as JSON text through the storage from
 * ConversationStorageFactory, and passes the request's extra data on every storage call. Reading
 * parses each JSON string into a map and rebuilds it with VariableFactory, which gives every
 * loaded variable the conversation selector. Saving serializes the variable with Jackson and
 * writes it under the variable's id.
 */
package kd.ai.chatbi.flowengine.variable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.flowengine.api.RequestContext;
import kd.ai.chatbi.flowengine.conversation.ConversationStorage;
import kd.ai.chatbi.flowengine.conversation.ConversationStorageFactory;
import kd.ai.chatbi.flowengine.exception.FlowEngineException;

/**
 * @description 对话变量存储操作封装
 */
public class ConversationVariableHelper {
    public static List<Variable> query(String conversationId, RequestContext requestContext) {
        ConversationStorage storage = ConversationStorageFactory.getStorage();
        List<String> jsons = storage.queryVariableJsons(conversationId, requestContext.getExtraData());
        List<Variable> variables = new ArrayList<>(jsons.size());
        for (String json : jsons) {
            variables.add(fromJson(json));
        }
        return variables;
    }

    public static void save(String conversationId, Variable variable, RequestContext requestContext) {
        ConversationStorage storage = ConversationStorageFactory.getStorage();
        String json = toJson(variable);
        storage.updateVariableJson(conversationId, variable.getId(), json, requestContext.getExtraData());
    }

    private static Variable fromJson(String json) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Jackson reads numbers back as Integer, Long or Double, and that type decides which
            // number subclass the factory picks; for example, 7 gives an IntegerVariable.
            Map<String, Object> map = mapper.readValue(json, Map.class);
            return VariableFactory.buildConversationVariableFromMapping(map);
        } catch (JsonProcessingException e) {
            throw new FlowEngineException(e);
        }
    }

    private static String toJson(Variable variable) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(variable);
        } catch (JsonProcessingException e) {
            throw new FlowEngineException(e);
        }
    }
}
