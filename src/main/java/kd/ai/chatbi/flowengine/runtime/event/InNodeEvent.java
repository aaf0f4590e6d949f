package kd.ai.chatbi.flowengine.runtime.event;

/**
 * @description 节点内事件的标记接口
 */
public interface InNodeEvent {
}
