/*
 * Unchecked, so VariablePool.add throws it without a throws clause.
 */
package kd.ai.chatbi.flowengine.variable;

/**
 * @description 变量构建错误
 */
public class VariableError extends RuntimeException {
    public VariableError(String message) {
        super(message);
    }
}
