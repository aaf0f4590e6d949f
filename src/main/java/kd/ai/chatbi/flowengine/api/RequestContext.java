/*
 * Carries one request's identity and its shared channels: the engine pushes stream messages into
 * the queue and calls fireEvent for run events, which hands each event to every added listener.
 * Fields are set once in the constructor; only the queue contents and the listener list change
 * afterwards.
 */
package kd.ai.chatbi.flowengine.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import kd.ai.chatbi.flowengine.event.MessageEvent;

/**
 * 一次请求的上下文：会话、用户、交给会话存储的附加数据、流式消息队列和事件监听。
 * The queue is unbounded and filled while the run goes on, so a caller may read it from another
 * thread. Listeners get every event the run fires (Event instances, and the engine's
 * ParallelBranchRun*Event objects) on the thread that fires it.
 */
public class RequestContext {
    private final String conversationId;
    private final String userId;
    /**
     * Stored as passed in, with no copy, so later changes by the caller show here.
     */
    private final Map<String, Object> extraData;
    private final BlockingQueue<MessageEvent> streamMessageQueue = new LinkedBlockingQueue<>();
    /**
     * A copy-on-write list lets listeners be added while fireEvent is iterating on another thread;
     * each fireEvent walks the snapshot taken when its loop starts.
     */
    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

    public RequestContext(String conversationId, String userId, Map<String, Object> extraData) {
        this.conversationId = conversationId;
        this.userId = userId;
        this.extraData = extraData;
    }

    public void addListener(Consumer<Object> listener) {
        listeners.add(listener);
    }

    /**
     * Listeners run in the order they were added; an exception from one skips the rest and
     * propagates to whoever fired the event.
     */
    public void fireEvent(Object event) {
        for (Consumer<Object> listener : listeners) {
            listener.accept(event);
        }
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public BlockingQueue<MessageEvent> getStreamMessageQueue() {
        return streamMessageQueue;
    }
}
