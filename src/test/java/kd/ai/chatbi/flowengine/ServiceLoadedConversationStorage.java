package kd.ai.chatbi.flowengine;

import kd.ai.chatbi.flowengine.conversation.InMemoryConversationStorage;

/**
 * Registered in META-INF/services, so ConversationStorageFactory serves it to every test.
 */
public class ServiceLoadedConversationStorage extends InMemoryConversationStorage {
}
