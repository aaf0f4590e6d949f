/*
 * Picks the ConversationStorage to use from a shared concurrent registry, which is filled from
 * ServiceLoader when the class loads and by later registerStorage calls. When nothing matches, it
 * falls back to one shared in-memory instance.
 */
package kd.ai.chatbi.flowengine.conversation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.spi.ServiceLoader;

/**
 * 会话存储工厂类，用于管理和获取不同类型的会话存储实现
 */
public class ConversationStorageFactory {

    private static final Map<String, ConversationStorage> STORAGE_MAP = new ConcurrentHashMap<>();
    private static final ConversationStorage DEFAULT_STORAGE = new InMemoryConversationStorage();

    static {
        List<ConversationStorage> loaders = ServiceLoader.load(ConversationStorage.class);
        if (loaders != null && !loaders.isEmpty()) {
            loaders.forEach(loader -> {
                // Service-loaded entries are keyed by simple class name, so if two implementations
                // share a simple name, only the last one loaded is kept.
                String id = loader.getClass().getSimpleName();
                STORAGE_MAP.put(id, loader);
            });
        }
    }

    /**
     * 获取默认的会话存储实现
     *
     * @return 会话存储实例
     */
    public static ConversationStorage getStorage() {
        if (STORAGE_MAP.isEmpty()) {
            return DEFAULT_STORAGE;
        } else {
            // With several entries, this returns whichever comes first in ConcurrentHashMap
            // iteration order, which is not the order of registration.
            return STORAGE_MAP.values().iterator().next();
        }
    }

    /**
     * 通过标识符获取特定的会话存储实现
     *
     * @param identifier 存储实现的标识符
     * @return 会话存储实例
     */
    public static ConversationStorage getStorage(String identifier) {
        return STORAGE_MAP.getOrDefault(identifier, DEFAULT_STORAGE);
    }

    /**
     * 注册自定义的会话存储实现
     *
     * @param identifier 存储实现的标识符
     * @param storage    会话存储实现
     */
    public static void registerStorage(String identifier, ConversationStorage storage) {
        STORAGE_MAP.put(identifier, storage);
    }

}
