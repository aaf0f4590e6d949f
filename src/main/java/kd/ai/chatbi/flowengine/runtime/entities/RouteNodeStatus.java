/*
 * Bare constants with no data; ordinal follows declaration order, RUNNING first.
 */
package kd.ai.chatbi.flowengine.runtime.entities;

/**
 * Status of one node visit in the runtime route.
 */
public enum RouteNodeStatus {
    RUNNING,
    SUCCESS,
    FAILED,
    EXCEPTION
}
