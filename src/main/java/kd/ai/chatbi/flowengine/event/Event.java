/*
 * Common contract for flow events; the event type defaults to the concrete class's simple name.
 */
package kd.ai.chatbi.flowengine.event;

public interface Event {
    default String getEventType() {
        return this.getClass().getSimpleName();
    }

    String getConversationId();

    String toJsonString();

}
