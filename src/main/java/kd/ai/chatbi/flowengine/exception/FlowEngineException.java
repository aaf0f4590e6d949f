/*
 * Unchecked engine error, so it passes through run methods and lambdas without a throws clause;
 * its constructors mirror RuntimeException's.
 */
package kd.ai.chatbi.flowengine.exception;

/**
 * 流程引擎异常
 */
public class FlowEngineException extends RuntimeException {
    public FlowEngineException(String message) {
        super(message);
    }

    public FlowEngineException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlowEngineException(Throwable cause) {
        super(cause);
    }
}
