package kd.ai.chatbi.flowengine.runtime.event;

/**
 * @description 引擎事件基类
 */
public abstract class GraphEngineEvent {
}
